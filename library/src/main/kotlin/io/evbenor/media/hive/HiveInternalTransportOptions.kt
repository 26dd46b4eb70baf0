/*
 * Extends the public transport options with an optional id, the transceiver direction and an
 * optional factory that yields the handler. The five inherited settings go straight to
 * HiveTransportOptions.
 */
package io.evbenor.media.hive

import io.evbenor.media.hive.handlers.HiveHandlerInterface
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy
import io.evbenor.webrtc.RtpTransceiverDirection

class HiveInternalTransportOptions(
  val id: String? = null,
  val direction: RtpTransceiverDirection,
  val handlerFactory: (() -> HiveHandlerInterface)? = null,
  override val iceServers: List<IceServer>,
  override val iceTransportPolicy: IceTransportPolicy?,
  override val additionalSettings: Map<String, Any>?,
  override val proprietaryConstraints: Any?,
  override val appData: Map<String, Any>?
) :
  HiveTransportOptions(
    iceServers, iceTransportPolicy, additionalSettings, proprietaryConstraints, appData
  )
