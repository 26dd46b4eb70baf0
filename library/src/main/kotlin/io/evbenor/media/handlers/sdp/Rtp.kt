/*
 * Serializable entry mapping a payload number to a codec name and rate; encoding stays null when
 * absent.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Rtp(
    @JsonNames("payload")
    val payload: Int,
    @JsonNames("codec")
    val codec: String,
    @JsonNames("rate")
    val rate: Int,
    @JsonNames("encoding")
    var encoding: Int? = null
)
