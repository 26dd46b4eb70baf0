/*
 * Holds one RTP codec description for JSON decoding with kotlinx.serialization, with kind
 * converted by RTCRtpMediaTypeSerializer and parameter values kept as raw JSON primitives.
 */
package io.evbenor.media.utils

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonPrimitive

/**
 * Only channels differs from its property name, so JSON channels fills numChannels while encoding
 * still writes numChannels. Missing fields take their defaults; numChannels falls back to 1.
 */
@Serializable
class LocalRtpCodecParameters(
    @JsonNames("kind")
    @Serializable(with = RTCRtpMediaTypeSerializer::class)
    var kind: RTCRtpMediaType? = null,
    @JsonNames("mimeType")
    val mimeType: String = "",
    @JsonNames("preferredPayloadType")
    val preferredPayloadType: Int? = null,
    @JsonNames("clockRate")
    val clockRate: Int? = null,
    @JsonNames("channels")
    var numChannels: Int? = 1,
    @JsonNames("parameters")
    var parameters: MutableMap<String, JsonPrimitive?> = mutableMapOf(),
    @JsonNames("rtcpFeedback")
    var rtcpFeedback: MutableList<RtcpFeedback> = mutableListOf(),
    @JsonNames("payloadType")
    var payloadType: Int? = null,
)
