package io.evbenor.media.common

import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.RtpReceiver
import io.evbenor.webrtc.RtpTransceiver

/** @suppress */
class ConsumerTrackEvent(
    val mid: String,
    val receiver: RtpReceiver,
    val track: MediaStreamTrack? = null,
    val transceiver: RtpTransceiver? = null,
)
