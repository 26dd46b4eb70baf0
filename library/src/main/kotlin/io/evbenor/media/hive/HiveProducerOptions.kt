/*
 * Carries the caller's options for creating a producer; a null Boolean flag counts as false once
 * HiveProducer reads it.
 */
package io.evbenor.media.hive

import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack

class HiveProducerOptions(
 val track: MediaStreamTrack?,
 val stream: MediaStream,
 val encodings: List<CommonRtpEncodingParameters>?,
 val codecOptions: HiveCodecOptions?,
 val stopTracks: Boolean?,
 val disableTrackOnPause: Boolean?,
 val zeroRtpOnPause: Boolean?,
 val appData: Map<String, Any>?,
)
