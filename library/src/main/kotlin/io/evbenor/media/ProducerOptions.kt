package io.evbenor.media

import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStreamTrack

// ProducerOptions contains options for creating a new Producer.
class ProducerOptions(
  // Track to send.
  val track: MediaStreamTrack,

  // Encodings to be used by this Producer.
  val encodings: List<CommonRtpEncodingParameters>,

  // Codec parameters.
  val codecOptions: ProducerCodecOptions,

  // Codec to be used.
  val codec: LocalRtpCodecParameters,

  val stopTracks: Boolean,

  // Whether the track should be disabled while this Producer is paused.
  val disableTrackOnPause: Boolean,

  // Whether this Producer should send no RTP while paused.
  val zeroRtpOnPause: Boolean,

  // Custom application data.
  val appData: Map<String, Any>,
)
