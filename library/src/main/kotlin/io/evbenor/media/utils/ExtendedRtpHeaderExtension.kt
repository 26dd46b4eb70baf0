/*
 * Describes one RTP header extension with separate send and receive ids; only direction can change
 * after construction.
 */
package io.evbenor.media.utils

class ExtendedRtpHeaderExtension(
    val kind: RTCRtpMediaType,
    val uri: String,
    val sendId: Int,
    val recvId: Int,
    val encrypt: Boolean,
    var direction: RtpHeaderDirection,
)
