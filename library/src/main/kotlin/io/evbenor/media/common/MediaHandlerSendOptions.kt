package io.evbenor.media.common

import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.RtpCodecParameters

/**
 * Send options for the media handlers
 */
class MediaHandlerSendOptions(
    val track: MediaStreamTrack,
    val stream: MediaStream,
    val screenShare: Boolean?,
    val encodings: List<CommonRtpEncodingParameters>? = null,
    val codecs: List<RtpCodecParameters>? = null,
    val codecOptions: List<MediaCodecOptions>? = null
)
