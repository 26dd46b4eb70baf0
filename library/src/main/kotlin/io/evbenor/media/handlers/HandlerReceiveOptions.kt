/*
 * Input to receive: the track id, its media kind and its RTP parameters.
 */
package io.evbenor.media.handlers

import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType

class HandlerReceiveOptions(
  val trackId: String,
  val kind: RTCRtpMediaType,
  val rtpParameters: LocalRtpParameters,
)
