/*
 * Turns peer-connection events from the handler into transport state updates and observer events,
 * and rebuilds data channel messages sent in chunks. Connection state changes update the
 * transport's stored state and connected flag, then emit matching events. ICE candidates are
 * passed on unless the transport is closed. Data channel chunks are cached on the transport under
 * their message id. Once every index has arrived, the chunks are joined, parsed and emitted along
 * with their channel.
 */
package io.evbenor.media.cloudflare

import io.evbenor.media.common.DCMessage
import io.evbenor.media.common.DCMessageChunked
import io.evbenor.media.common.SfuMediaConnectionState
import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents
import io.evbenor.media.common.UnifiedPlanEmitData
import io.evbenor.media.common.UnifiedPlanEvents
import io.evbenor.webrtc.DataChannel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

/**
 * Holds no state of its own: every cache, flag and channel map it touches lives on the given
 * transport.
 */
internal class CfTransportEventFlowCollector(
    private val transport: CfTransport
) : FlowCollector<UnifiedPlanEmitData> {
    override suspend fun emit(value: UnifiedPlanEmitData) {
        when (value.event) {
            is UnifiedPlanEvents.ConnectionStateChange -> {
                val stateObject = value.event.state
                // A repeated state is ignored entirely, with no log and no events.
                if (stateObject != transport._connectionState) {
                    transport.logger.traceLog(
                        "DyteMediaClient: CfTransport: ${transport.direction} Transport: Connection state changed to ${stateObject.name}"
                    )
                    transport._connectionState = stateObject
                    when (stateObject) {
                        SfuMediaConnectionState.Connected -> {
                            transport._connected = true
                            transport.observer.emit(
                                SfuMediaEmitData(event = SfuMediaEvents.Connected)
                            )
                        }
                        SfuMediaConnectionState.Disconnected -> {
                            transport._connected = false
                            transport.observer.emit(
                                SfuMediaEmitData(event = SfuMediaEvents.Disconnected)
                            )
                        }
                        // Failed and Closed both become a Close event; any other state only
                        // updates the stored state.
                        SfuMediaConnectionState.Failed, SfuMediaConnectionState.Closed -> {
                            transport._connected = false
                            transport.observer.emit(
                                SfuMediaEmitData(event = SfuMediaEvents.Close())
                            )
                        }
                        else -> {}
                    }
                    // Connected, Disconnected and Close are emitted even when the transport is
                    // closed; only the generic state-change event is held back.
                    if (!transport._closed) {
                        transport.observer.emit(
                            SfuMediaEmitData(event = SfuMediaEvents.ConnectionStateChanged(stateObject))
                        )
                    }
                }
            }
            is UnifiedPlanEvents.IceCandidate -> {
                if (!transport._closed) {
                    transport.observer.emit(
                        SfuMediaEmitData(
                            event = SfuMediaEvents.IceCandidate(value.event.candidate)
                        )
                    )
                }
            }
            is UnifiedPlanEvents.DataChannelMessage -> {
                val data = value.event.map as Map<String, Any>
                val channel = data["channel"] as DataChannel
                // Only the first channel object seen for a label is stored; a later one with the
                // same label doesn't replace it.
                if (!transport._dataChannels.containsKey(channel.label)) {
                    transport._dataChannels[channel.label] = channel
                }
                val dcmsgstr = data["message"] as String
                transport.logger.traceLog(
                    "DyteMediaClient: CfTransport: DataChannel message received - $dcmsgstr on ${channel.id} ${channel.label}"
                )
                val dcmsg: DCMessageChunked = try {
                    Json.decodeFromString<DCMessageChunked>(dcmsgstr)
                } catch (err: Exception) {
                    transport.logger.traceLog("DyteMediaClient: CfTransport: Error parsing datachannel message chunk - $err")
                    // A chunk that fails to parse is dropped after logging. Returning ends only
                    // this emit call, so collection continues.
                    return
                }
                // For example, count 2 with chunkIndex 2 is rejected, because valid indices run
                // from 0 to count minus one.
                if (dcmsg.count <= 0 || dcmsg.chunkIndex < 0 || dcmsg.chunkIndex >= dcmsg.count) {
                    transport.logger.traceLog(
                        "DyteMediaClient: CfTransport: Invalid datachannel message chunk index ${dcmsg.chunkIndex} of ${dcmsg.count}"
                    )
                    return
                }
                // Chunks are cached per message id, by index, as they arrive, until every index is
                // filled; the declared count allocates nothing.
                val chunkSlots = transport.dataChannelCache.getOrPut(dcmsg.id) { mutableMapOf() }
                // A duplicate index overwrites the earlier chunk, so it doesn't increase the cache
                // size.
                chunkSlots[dcmsg.chunkIndex] = dcmsg
                val messageCache = transport.dataChannelCache[dcmsg.id]
                // Completion is judged by the latest chunk's count. With count 3, chunks 0 and 2
                // give size 2 and wait; chunk 1 then brings the size to 3.
                if (messageCache != null && messageCache.size == dcmsg.count) {
                    // An equal size doesn't prove the keys are 0 until count if earlier chunks
                    // declared another count, so each index is checked.
                    val isMissingChunks = (0 until dcmsg.count).any { it !in messageCache }
                    if (!isMissingChunks) {
                        // Chunks are joined in index order, not arrival order: chunks arriving as
                        // 2, 0, 1 still form chunk0+chunk1+chunk2.
                        val assembledDCMsgStr = (0 until dcmsg.count).fold("") { acc, index ->
                            acc + messageCache[index]!!.chunk
                        }
                        // The entry is removed before parsing, so a failed parse throws the chunks
                        // away rather than keeping them for a retry.
                        transport.dataChannelCache.remove(dcmsg.id)
                        try {
                            val parsedMsg = Json.decodeFromString<DCMessage>(assembledDCMsgStr)
                            // The channel from this last chunk and the parsed message go out
                            // together under fixed keys.
                            transport.observer.emit(
                                SfuMediaEmitData(
                                    event = SfuMediaEvents.DataChannelMessage(
                                        map = mapOf(
                                            "channel" to channel,
                                            "parsedMessage" to parsedMsg
                                        )
                                    )
                                )
                            )
                        } catch (err: Exception) {
                            transport.logger.traceWarning(
                                "DyteMediaClient: CfTransport: Error assembling datachannel message chunks - $err"
                            )
                        }
                    }
                }
            }
        }
    }
}
