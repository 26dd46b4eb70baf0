/*
 * Reads a parsed SDP object back into plain RTP transport parameters and RTP encodings for one
 * media kind. Both methods take the first media section whose type equals the kind's string value,
 * and they throw an Exception naming the kind when there is none.
 */
package io.evbenor.media.handlers.sdp

import io.evbenor.media.PlainRtpParameters
import io.evbenor.media.SdpObject
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.webrtc.CommonRtpEncodingParameters

class PlainRtpUtils {
    companion object  {
        fun extractPlainRtpParameters(sdpObject: SdpObject, kind: RTCRtpMediaType): PlainRtpParameters {
            var mediaSectionIdx = sdpObject.media.firstOrNull { media -> media.type == RTCRtpMediaType.value(kind) }
            if (mediaSectionIdx == null) throw Exception("${RTCRtpMediaType.value(kind)} section not found")

            // A connection on the media section takes precedence over the session-level one, and
            // requireNotNull throws IllegalArgumentException when both are null.
            var connectionInfo = requireNotNull(mediaSectionIdx.connection ?: sdpObject.connection)

            var ip = connectionInfo.ip
            var ipVersion = connectionInfo.version
            var port = requireNotNull(mediaSectionIdx.port)

            return PlainRtpParameters(
                ip = ip,
                _ipVersion = ipVersion,
                port = port
            )
        }

        fun getRtpEncodings(
            sdpObject: SdpObject,
            kind: RTCRtpMediaType,
        ): List<CommonRtpEncodingParameters> {
            val mediaSectionIdx =
                sdpObject.media.find { media -> media.type == RTCRtpMediaType.value(kind) }
                    ?: throw Exception("${RTCRtpMediaType.value(kind)} section not found")

            // Only the first SSRC of the section becomes the single returned encoding.
            val firstSsrc = requireNotNull(mediaSectionIdx.ssrcs).first()

            return listOf(
                CommonRtpEncodingParameters().apply {
                    this.ssrc = firstSsrc.id
                }
            )
        }
    }
}
