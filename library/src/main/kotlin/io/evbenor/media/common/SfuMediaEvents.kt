/*
 * Sealed hierarchy of SFU media events that SfuMediaEmitData wraps, with each subtype holding its
 * own payload: SDP, transports, consumers, producers, connection state or raw maps. Because the
 * class is sealed, a `when` over it can be exhaustive, so a new subtype must be handled wherever
 * such a `when` exists. Events without a payload are singleton objects.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.SessionDescription

sealed class SfuMediaEvents : MediaEvents() {
  class ConsumePeer(val producers: List<PeerProducerMeta>) : SfuMediaEvents()

  object Pause : SfuMediaEvents()

  object Resume : SfuMediaEvents()

  object TrackEnded : SfuMediaEvents()

  class Renegotiate(val sdp: SessionDescription) : SfuMediaEvents()

  class RenegotiateAnswer(val sdp: SessionDescription) : SfuMediaEvents()

  class NewTransport(
    val device: MediaDevice,
  ) : SfuMediaEvents()

  class ReconnectTransport(
    val transport: MediaTransport,
  ) : SfuMediaEvents()

  class NewConsumer(
    val consumer: MediaConsumer,
  ) : SfuMediaEvents()

  class NewProducer(
    val producer: MediaProducer,
  ) : SfuMediaEvents()

  /**
   * Both fields default to null, so a bare Close() has neither a reason nor a result.
   */
  class Close(
    val reason: String? = null,
    val result: MediaGenericHandlerResult? = null,
  ) : SfuMediaEvents()

  class ConnectionStateChanged(
    val state: SfuMediaConnectionState,
  ) : SfuMediaEvents()

  /**
   * The qualified name is needed because this nested class is also named IceCandidate, and the
   * short name would refer to the class itself.
   */
  class IceCandidate(
    val candidate: io.evbenor.webrtc.IceCandidate,
  ) : SfuMediaEvents()

  class Connect(
    val sdp: SessionDescription,
  ) : SfuMediaEvents()

  class ConnectAnswer(
    val sdp: SessionDescription,
  ) : SfuMediaEvents()

  object Connected : SfuMediaEvents()

  object Disconnected : SfuMediaEvents()

  /**
   * Values here may be null, while ProduceAnswer values may not.
   */
  class Produce(
    val map: Map<String, Any?>,
  ) : SfuMediaEvents()

  class ProduceAnswer(
    val map: Map<String, Any>,
  ) : SfuMediaEvents()

  class Rejoin(val force: Boolean = false) : SfuMediaEvents()

  class DataChannelMessage(
    val map: Map<String, Any>,
  ) : SfuMediaEvents()

  class CfConsumePeerAnswer(
    val sdp: SessionDescription,
    val consumersMap: Map<String, MediaConsumerStateObject>,
  ) : SfuMediaEvents()

  class HiveConsumePeerAnswer(
    val value: Map<String, HiveConsumerState>,
  ) : SfuMediaEvents()
}
