/*
 * Wraps a string-keyed map of SDPObject lists for kotlinx.serialization.
 */
package io.evbenor.media.utils.sdp

import kotlinx.serialization.Serializable

/**
 * SDPObject must also be serializable for this to compile.
 */
@Serializable
data class SDPWrapper(
    val data: Map<String, List<SDPObject>>
)
