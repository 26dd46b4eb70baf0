/*
 * Result of send: the localId that stopSending and getSenderStats take, plus the RTP parameters
 * and an optional sender.
 */
package io.evbenor.media.handlers

import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.webrtc.RtpSender

class HandlerSendResult(
  val localId: String,
  val rtpParameters: LocalRtpParameters,
  val rtpSender: RtpSender? = null,
)
