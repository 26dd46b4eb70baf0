/*
 * Input to send: the track and its stream, with optional encodings, codec options and a chosen
 * codec.
 */
package io.evbenor.media.handlers

import io.evbenor.media.ProducerCodecOptions
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack

class HandlerSendOptions(
  val track: MediaStreamTrack,
  val encodings: List<CommonRtpEncodingParameters> = listOf(),
  val codecOptions: ProducerCodecOptions? = null,
  val codec: LocalRtpCodecParameters? = null,
  val stream: MediaStream,
)
