/*
 * Turns the handler's raw events into the transport's own events on its observer flow. Connection
 * state changes update the transport's state fields, and ICE candidates are passed on while the
 * transport is open. Data channel messages are gathered chunk by chunk and emitted once whole. It
 * writes the transport's internal fields directly and runs as the collector that
 * HiveTransport.init() starts on the handler's flow.
 */
package io.evbenor.media.hive

import io.evbenor.media.common.DCMessage
import io.evbenor.media.common.DCMessageChunked

import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.IceCandidate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

internal class HiveTransportInitCollector(private val transport: HiveTransport) : FlowCollector<HiveEmitData> {
    override suspend fun emit(value: HiveEmitData) {
        when (value.eventName) {
            "@connectionstatechange" -> {
                val state = value.data as HiveConnectionState
                // Repeated reports of the current state are ignored, so each change is logged and
                // emitted once.
                if (state != transport._connectionState) {
                    transport.logger.traceLog("DyteMediaClient: Hive: ${transport.direction} Transport: Connection state changed to ${state.name}")
                    transport._connectionState = state
                    when (state) {
                        HiveConnectionState.Connected -> {
                            transport._connected = true
                            transport.observer.emit(HiveEmitData("connected"))
                        }
                        HiveConnectionState.Disconnected -> {
                            transport._connected = false
                            transport.observer.emit(HiveEmitData("disconnected"))
                        }
                        // Failed and Closed both emit "close" on the transport's observer, the
                        // same event close() emits, but neither sets _closed here.
                        HiveConnectionState.Failed -> {
                            transport._connected = false
                            transport.observer.emit(HiveEmitData("close"))
                        }
                        HiveConnectionState.Closed -> {
                            transport._connected = false
                            transport.observer.emit(HiveEmitData("close"))
                        }
                        else -> {}
                    }
                    // Skipped once the transport is closed, while the specific events above are
                    // still emitted.
                    if (!transport._closed)
                        transport.observer.emit(HiveEmitData("connectionstatechange", state))
                }
            }
            "@icecandidate" -> {
                if (transport._closed) return
                transport.observer.emit(HiveEmitData("icecandidate", value.data as IceCandidate))
            }
            "datachannel" -> {
                val data = value.data as Map<String, Any>
                val dc = data["channel"] as DataChannel
                // The first channel seen for a label is stored; later channels with that label are
                // not stored but still deliver their messages below.
                if (!transport._dataChannels.containsKey(dc.label)) {
                    transport._dataChannels[dc.label] = dc
                }
                val dcmsgstr = data["message"]
                val dcmsg = Json.decodeFromString<DCMessageChunked>(dcmsgstr as String)
                if (!transport.dataChannelCache.containsKey(dcmsg.id)) {
                    transport.dataChannelCache[dcmsg.id] = mutableListOf<DCMessageChunked>()
                }
                transport.dataChannelCache[dcmsg.id]?.add(dcmsg)
                // Once all chunks of a message have arrived, join them and parse the full message
                if (transport.dataChannelCache[dcmsg.id]?.size == dcmsg.count) {
                    // Chunks are joined in the order they arrived; for example, count 3 with
                    // chunks "ab", "cd", "e" gives "abcde". Every stored chunk counts toward the
                    // size, repeated ones included.
                    val messageString =
                        transport.dataChannelCache[dcmsg.id]?.fold("") { acc: String, dcMessageChunked: DCMessageChunked -> acc + dcMessageChunked.chunk }
                    // The entry is removed before parsing, so a message that fails to parse is
                    // logged and dropped rather than kept.
                    transport.dataChannelCache.remove(dcmsg.id)
                    try {
                        val parsedMessage = Json.decodeFromString<DCMessage>(messageString!!)
                        transport.observer.emit(
                            HiveEmitData(
                                "datachannel",
                                mapOf("channel" to dc, "parsedMessage" to parsedMessage)
                            )
                        )
                    } catch (e: Exception) {
                        transport.logger.traceWarning("DyteMediaClient: HiveTransport: Error parsing datachannel message - $e")
                    }
                }
            }
        }
    }
}
