/*
 * Pairs an optional media track with an optional transceiver; both default to null.
 */
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.RtpTransceiver

class ConsumerTrackEvent(
    val track: MediaStreamTrack? = null,
    val transceiver: RtpTransceiver? = null
)
