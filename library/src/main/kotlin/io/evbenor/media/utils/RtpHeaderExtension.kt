/*
 * Holds one RTP header extension as a JSON object whose fields are all optional, so absent keys
 * decode to null; kind and direction use custom serializers.
 */
package io.evbenor.media.utils

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts "encrypt" or "encrypted" for encrypted, but encoding writes "encrypted".
 */
@Serializable
class RtpHeaderExtension (
    @JsonNames("kind")
    @Serializable(with = RTCRtpMediaTypeSerializer::class)
    val kind: RTCRtpMediaType? = null,
    @JsonNames("uri")
    var uri: String? = null,
    @JsonNames("preferredId")
    val preferredId: Int? = null,
    @JsonNames("preferredEncrypt")
    var preferredEncrypt: Boolean? = null,
    @JsonNames("direction")
    @Serializable(with = RtpHeaderDirectionSerializer::class)
    var direction: RtpHeaderDirection? = null,
    @JsonNames("id")
    val id: Int? = null,
    @JsonNames("encrypt")
    val encrypted: Boolean? = null
)
