/*
 * Wraps a single nullable RTX SSRC value for serialization, with no default value.
 */
package io.evbenor.media.utils

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class RtxSsrc(
    @JsonNames("ssrc")
    val ssrc: Int?
)
