/*
 * Input to receiveDataChannel: the SCTP stream parameters, label and protocol.
 */
package io.evbenor.media.handlers

import io.evbenor.media.SctpStreamParameters

class HandlerReceiveDataChannelOptions(
  val sctpStreamParameters: SctpStreamParameters,
  val label: String,
  val protocol: String,
)
