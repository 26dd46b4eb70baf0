/*
 * Turns the handler's unified-plan events into transport-level events on the transport's observer,
 * and rebuilds chunked data channel messages. Connection state changes update the transport's
 * shared _connectionState and _connected fields before anything is emitted. ICE candidates are
 * forwarded only while the transport is not closed. Data channel chunks wait in
 * transport.dataChannelCache, keyed by message id and then chunk index, until every declared chunk
 * has arrived. The chunks are then joined in index order, parsed, and emitted together with their
 * channel.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.DataChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

internal class MediaTransportInitCollector(
    private val transport: MediaTransport
) : FlowCollector<UnifiedPlanEmitData> {
    override suspend fun emit(value: UnifiedPlanEmitData) {
        val event = value.event
        when (event) {
            is UnifiedPlanEvents.ConnectionStateChange -> {
                val mstate = event.state
                // Repeated reports of the current state are dropped, so observers see each
                // transition once.
                if (mstate == transport._connectionState) {
                    return
                }
                transport.logger.traceLog(
                    "DyteMediaClient: ${transport.sfu.name}: ${transport.direction} Transport: Connection state changed to ${mstate.name}"
                )
                // The new state is stored before any emit, so a listener that reads the transport
                // during the emit sees the updated value.
                transport._connectionState = mstate
                when (mstate) {
                    SfuMediaConnectionState.Connected -> {
                        transport._connected = true
                        transport.observer.emit(SfuMediaEmitData(SfuMediaEvents.Connected))
                    }

                    SfuMediaConnectionState.Disconnected -> {
                        transport._connected = false
                        transport.observer.emit(SfuMediaEmitData(SfuMediaEvents.Disconnected))
                    }

                    // Failed and Closed both reach listeners as a plain Disconnected.
                    SfuMediaConnectionState.Failed,
                    SfuMediaConnectionState.Closed -> {
                        transport._connected = false
                        transport.observer.emit(SfuMediaEmitData(SfuMediaEvents.Disconnected))
                    }

                    else -> {
                    }
                }
                // Even on a closed transport the Connected or Disconnected event above still goes
                // out; only the generic state-change event is suppressed.
                if (transport._closed) {
                    return
                }

                transport.observer.emit(
                    SfuMediaEmitData(
                        SfuMediaEvents.ConnectionStateChanged(
                            mstate
                        )
                    )
                )
            }

            is UnifiedPlanEvents.IceCandidate -> {
                if (!transport._closed) {
                    transport.observer.emit(
                        SfuMediaEmitData(
                            SfuMediaEvents.IceCandidate(
                                event.candidate
                            )
                        )
                    )
                }
            }

            is UnifiedPlanEvents.DataChannelMessage -> {
                @Suppress("UNCHECKED_CAST")
                val data = event.map as Map<String, Any>
                // reassemble datachannel messages
                val channel = data["channel"] as DataChannel
                // A channel is remembered under its label on its first message; a later channel
                // with the same label does not replace it.
                if (!transport._dataChannels.containsKey(channel.label)) {
                    transport._dataChannels[channel.label] =
                        channel
                }
                val dcmsgstr = data["message"] as String
                transport.logger.traceLog("DyteMediaClient: MediaTransport - ${transport.sfu.name}: DataChannel message received - $dcmsgstr on ${channel.id} ${channel.label}")
                val dcmsg: DCMessageChunked
                // A chunk that does not decode as DCMessageChunked is logged and dropped, and the
                // cache is left unchanged.
                try {
                    dcmsg = Json.decodeFromString(DCMessageChunked.serializer(), dcmsgstr)
                } catch (e: Exception) {
                    transport.logger.traceLog("DyteMediaClient: MediaTransport - ${transport.sfu.name}: Error parsing datachannel message chunk - $e")
                    return
                }
                // Rejects chunks whose index lies outside 0 until count; for example, count 3
                // admits only indices 0, 1 and 2.
                if (dcmsg.count <= 0 || dcmsg.chunkIndex < 0 || dcmsg.chunkIndex >= dcmsg.count) {
                    transport.logger.traceLog("DyteMediaClient: MediaTransport - ${transport.sfu.name}: Invalid datachannel message chunk index ${dcmsg.chunkIndex} of ${dcmsg.count}")
                    return
                }
                // Chunks are kept by index as they arrive; the declared count allocates nothing.
                if (!transport.dataChannelCache.containsKey(dcmsg.id)) {
                    transport.dataChannelCache[dcmsg.id] = mutableMapOf()
                }
                var messageCache = transport.dataChannelCache[dcmsg.id]!!
                // Every stored chunk of one id must carry the same count. A chunk that disagrees
                // is dropped, and the earlier chunks keep waiting.
                if (messageCache.values.any { it.count != dcmsg.count }) {
                    transport.logger.traceLog("DyteMediaClient: MediaTransport - ${transport.sfu.name}: Mismatched datachannel message chunk count ${dcmsg.count} for ${dcmsg.id}")
                    return
                }
                // A repeated index overwrites the earlier chunk, so it does not count twice toward
                // completion.
                messageCache[dcmsg.chunkIndex] = dcmsg
                // check if all chunks are there
                if (transport.dataChannelCache[dcmsg.id]?.size != dcmsg.count) {
                    return
                }
                var chunks =
                    transport.dataChannelCache[dcmsg.id]
                // Chunks are joined by index, not by arrival order; for example, "cd" at index 1
                // arriving before "ab" at index 0 still yields "abcd".
                var messageStr = (0 until dcmsg.count).fold("") { acc, index ->
                    acc + chunks!![index]!!.chunk
                }
                // The entry is removed before parsing, so a parse failure still frees it, and a
                // later chunk with the same id starts a fresh message.
                transport.dataChannelCache.remove(dcmsg.id)
                try {
                    var message = Json.decodeFromString(DCMessage.serializer(), messageStr!!)
                    transport.observer.emit(
                        SfuMediaEmitData(
                            SfuMediaEvents.DataChannelMessage(
                                mapOf(
                                    "channel" to channel,
                                    "parsedMessage" to message
                                )
                            )
                        )
                    )
                } catch (e: Exception) {
                    // The failure is only logged, and nothing is emitted for this message.
                    transport.logger.traceWarning("DyteMediaClient: MediaTransport - ${transport.sfu.name}: Error assembling datachannel message chunks - $e");
                    return
                }

            }

        }
    }
}
