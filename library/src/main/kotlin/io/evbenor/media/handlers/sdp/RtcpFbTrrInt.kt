/*
 * Serializable record holding two required integers, a payload number and its value.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class RtcpFbTrrInt(
    @JsonNames("payload")
    val payload: Int,
    @JsonNames("value")
    val value: Int
)
