/*
 * Serializable name and type pair, with an optional flag that defaults to null.
 */
package io.evbenor.media.utils.sdp

import kotlinx.serialization.Serializable

@Serializable
data class Field(
    val name: String,
    val type: String,
    val optional: Boolean? = null
)
