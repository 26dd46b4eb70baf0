/*
 * Describes one track to send: the track and its stream, an optional screen-share flag, encodings
 * and codecs that default to null, and optional codec options.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.RtpCodecParameters

class HiveHandlerSendOptions(
    val track: MediaStreamTrack,
    val stream: MediaStream,
    val screenShare: Boolean?,
    val encodings: List<CommonRtpEncodingParameters>? = null, // used to give encoding config for this producer
    val codecs: List<RtpCodecParameters>? = null,
    val codecOptions: HiveCodecOptions?,
)
