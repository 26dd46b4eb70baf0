/*
 * Holds one codec's description, with payload types, RTX payload types and parameters kept
 * separately for the local and remote sides.
 */
package io.evbenor.media.utils

import kotlinx.serialization.json.JsonPrimitive

/**
 * The payload type fields default to null and stay mutable, so they can be set after construction.
 */
class ExtendedRtpCodec(
    val kind: RTCRtpMediaType,
    val mimeType: String,
    val clockRate: Int,
    val channels: Int?,
    val rtcpFeedback: List<RtcpFeedback> = emptyList(),
    var localPayloadType: Int? = null,
    var localRtxPayloadType: Int? = null,
    var remotePayloadType: Int? = null,
    var remoteRtxPayloadType: Int? = null,
    var localParameters: MutableMap<String, JsonPrimitive?>,
    var remoteParameters: MutableMap<String, JsonPrimitive?>,
)
