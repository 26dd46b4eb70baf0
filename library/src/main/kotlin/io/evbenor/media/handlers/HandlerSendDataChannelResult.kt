/*
 * Result of sendDataChannel: the new channel and its SCTP stream parameters.
 */
package io.evbenor.media.handlers

import io.evbenor.media.SctpStreamParameters
import io.evbenor.webrtc.DataChannel

class HandlerSendDataChannelResult(
  val dataChannel: DataChannel,
  val sctpStreamParameters: SctpStreamParameters,
)
