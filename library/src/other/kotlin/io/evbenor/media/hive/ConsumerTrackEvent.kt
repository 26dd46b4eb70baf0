/*
 * Holds the mid and RtpReceiver of a received track, with the track and transceiver optional and
 * null by default.
 */
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.RtpReceiver
import io.evbenor.webrtc.RtpTransceiver

class ConsumerTrackEvent(
        val mid: String,
        val receiver: RtpReceiver,
        val track: MediaStreamTrack? = null,
        val transceiver: RtpTransceiver? = null
)
