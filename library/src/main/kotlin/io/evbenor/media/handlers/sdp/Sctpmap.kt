/*
 * Serializable record of an app name and two integers, all required when decoding from JSON.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Sctpmap(
    @JsonNames("app")
    val app: String,
    @JsonNames("sctpmanNumber")
    val sctpmanNumber: Int,
    @JsonNames("maxMesasgeSize")
    val maxMessageSize: Int
)
