/*
 * Turns events from the unified plan handler into transport events, updating the transport's
 * connection flags along the way. Connection state changes are deduplicated and mapped onto
 * Connected or Disconnected before the raw state is forwarded. ICE candidates are forwarded as
 * they come. Data channel messages arrive in chunks and are passed on only once a whole message
 * has been assembled. Forwarding of the raw state and of candidates stops once the transport is
 * closed.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.DataChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class MediaTransportEventCollector(private val transport: MediaTransport): FlowCollector<UnifiedPlanEmitData> {
    override suspend fun emit(value: UnifiedPlanEmitData) {
        when(value.event) {
            is UnifiedPlanEvents.ConnectionStateChange -> {
                val newConnectionState = value.event.state
                transport.let { 
                    // if same state do nothing!
                    if (newConnectionState == it._connectionState) return@emit
                    it.logger.traceLog("DyteMediaClient: ${it.sfu.name}: ${it.direction} Transport: Connection state changed to ${newConnectionState.name}")
                    it._connectionState = newConnectionState
                    when(newConnectionState){
                        SfuMediaConnectionState.Connected -> {
                            it._connected = true;
                            it.observer.emit(SfuMediaEmitData(SfuMediaEvents.Connected))
                        }; 
                        SfuMediaConnectionState.Disconnected -> {
                            it._connected = false;
                            it.observer.emit(SfuMediaEmitData(SfuMediaEvents.Disconnected))
                        };
                        // Failed and Closed are reported as Disconnected, so listeners see a
                        // single loss-of-connection event for all three states.
                        SfuMediaConnectionState.Failed, SfuMediaConnectionState.Closed -> {
                            it._connected = false;
                            it.observer.emit(SfuMediaEmitData(SfuMediaEvents.Disconnected))
                        }
                        else -> {}
                    }
                    // Connected or Disconnected is still emitted after close, but the raw state
                    // change is not.
                    if (it._closed) return@emit
                    it.observer.emit(SfuMediaEmitData(SfuMediaEvents.ConnectionStateChanged(newConnectionState)))
                }
            }
            is UnifiedPlanEvents.IceCandidate -> {
                transport.let {
                    if (it._closed) return@emit
                    it.observer.emit(SfuMediaEmitData(SfuMediaEvents.IceCandidate(value.event.candidate)))
                }
            }
            is UnifiedPlanEvents.DataChannelMessage -> {
                @Suppress("UNCHECKED_CAST")
                val eventData = value.event.map as Map<String, Any>

                val channel = eventData["channel"] as DataChannel
                // The library wrapper is created once per label and reused, so partial chunks from
                // earlier messages stay with the same wrapper.
                val dataChannel = transport.dataChannels.getOrPut(channel.label) {
                   io.evbenor.media.DataChannel(channel, transport.logger)
                }
                val dcmsgstr = eventData["message"] as String

                transport.logger.traceLog("DyteMediaClient: MediaTransport - ${transport.sfu.name}: DataChannel message received - ${dcmsgstr} on ${channel.id} ${channel.label}")

                val dcmsg = try {
                    Json.decodeFromString<DCMessageChunked>(dcmsgstr)
                } catch (e: Exception) {
                    transport.logger.traceLog("DyteMediaClient: MediaTransport - ${transport.sfu.name}: Error parsing datachannel message chunk - $e")
                    // A chunk that is not valid JSON is logged and dropped; collection of later
                    // events goes on.
                    return
                }

                try {
                    // null until all chunks of the message have arrived
                    val parsedDcMessage = dataChannel.processMessage(dcmsg) ?: return
                    transport.observer.emit(SfuMediaEmitData(SfuMediaEvents.DataChannelMessage(mapOf(
                        "channel" to dataChannel,
                        "parsedMessage" to parsedDcMessage
                    ))))
                } catch (e: Exception) {
                    // An error while assembling chunks is logged as a warning and the message is
                    // dropped.
                    transport.logger.traceWarning("DyteMediaClient: MediaTransport - ${transport.sfu.name}: Error assembling datachannel message chunks - ${e}")
                }
            }
            else -> {}
        }
    }
}
