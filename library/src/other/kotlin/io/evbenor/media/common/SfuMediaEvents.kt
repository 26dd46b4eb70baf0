/*
 * Defines a sealed set of events for SFU media sessions, extending MediaEvents, where each subtype
 * carries its own payload: transports, consumers, producers, SDP, raw maps, connection state, ICE
 * candidates or consume answers. Being sealed, a `when` over these events can be checked for
 * exhaustiveness.
 */
package io.evbenor.media.common

import io.evbenor.media.cloudflare.CfConsumerStateObject
import io.evbenor.media.hive.HiveConsumerState
import io.evbenor.webrtc.SessionDescription

sealed class SfuMediaEvents : MediaEvents() {
    /**
     * T is bound to BaseTransport, so the device keeps its specific transport type.
     */
    data class NewTransport<T : BaseTransport>(val device: MediaDevice<T>) :
        SfuMediaEvents()

    data class NewConsumer(val consumer: BaseConsumer) : SfuMediaEvents()
    data class NewProducer(val producer: BaseProducer) : SfuMediaEvents()
    /**
     * Both fields default to null, so Close() needs no arguments.
     */
    data class Close(val reason: String? = null, val result: MediaGenericHandlerResult? = null) :
        SfuMediaEvents()

    data class Connect(val sdp: SessionDescription) : SfuMediaEvents()
    data class ConnectAnswer(val sdp: SessionDescription) : SfuMediaEvents()
    /**
     * Values are typed as Any, so receivers must cast them.
     */
    data class Produce(val map: Map<String, Any>) : SfuMediaEvents()
    data class ProduceAnswer(val map: Map<String, Any>) : SfuMediaEvents()
    data object Connected : SfuMediaEvents()
    data object Disconnected : SfuMediaEvents()

    data object Pause : SfuMediaEvents()
    data object Resume : SfuMediaEvents()
    data object TrackEnded : SfuMediaEvents()

    data class ConnectionStateChanged(val state: SfuMediaConnectionState) :
        SfuMediaEvents()

    data class IceCandidate(val candidate: io.evbenor.webrtc.IceCandidate) : SfuMediaEvents()
    data class DataChannelMessage(val map: Map<String, Any>) : SfuMediaEvents()
    data class ConsumePeer(val producingPeerId: String) : SfuMediaEvents()
    /**
     * Keys map to Cloudflare-specific consumer state, while HiveConsumePeerAnswer below carries
     * Hive state.
     */
    data class CfConsumePeerAnswer(val value: Map<String, CfConsumerStateObject>) : SfuMediaEvents()
    data class HiveConsumePeerAnswer(val value: Map<String, HiveConsumerState>) : SfuMediaEvents()

}
