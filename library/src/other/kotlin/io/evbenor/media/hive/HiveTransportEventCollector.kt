/*
 * Turns peer-connection events into SfuMediaEvents on the transport's observer and updates shared
 * transport state as it goes. A connection state change updates _connectionState and _connected;
 * the Connected and Disconnected signals are sent even after the transport is closed. ICE
 * candidates are forwarded only while the transport is open. Data channel messages arrive as JSON
 * chunks that are checked and then cached per id in dataChannelCache. Once every index is present,
 * the chunks are joined, parsed as a DCMessage and emitted together with their channel.
 */
package io.evbenor.media.hive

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

internal class HiveTransportEventCollector(private val transport: HiveTransport) :
  FlowCollector<UnifiedPlanEmitData> {
  override suspend fun emit(it: UnifiedPlanEmitData) {
    when (it.event) {
      is UnifiedPlanEvents.ConnectionStateChange -> {
        // A repeated report of the current state is ignored, so staying in one state emits
        // nothing.
        if (it.event.state != transport._connectionState) {
          transport.logger.traceLog("DyteMediaClient: Hive: ${transport.direction} Transport: Connection state changed to ${it.event.state.name}")
          transport._connectionState = it.event.state
          // Failed, Closed and Disconnected all clear _connected and emit the same Disconnected
          // event; other states only produce the generic change event below.
          when (transport._connectionState) {
            SfuMediaConnectionState.Connected -> {
              transport._connected = true
              transport.observer.emit(SfuMediaEmitData(SfuMediaEvents.Connected))
            }

            SfuMediaConnectionState.Disconnected -> {
              transport._connected = false
              transport.observer.emit(SfuMediaEmitData(SfuMediaEvents.Disconnected))
            }

            SfuMediaConnectionState.Failed -> {
              transport._connected = false
              transport.observer.emit(SfuMediaEmitData(SfuMediaEvents.Disconnected))
            }

            SfuMediaConnectionState.Closed -> {
              transport._connected = false
              transport.observer.emit(SfuMediaEmitData(SfuMediaEvents.Disconnected))
            }

            else -> {}
          }

          // Unlike the signals above, the raw state change is not emitted once the transport is
          // closed.
          if (!transport._closed) {
            transport.observer.emit(
              SfuMediaEmitData(
                SfuMediaEvents.ConnectionStateChanged(it.event.state),
              ),
            )
          }
        }
      }
      is UnifiedPlanEvents.IceCandidate -> {
        if (!transport._closed) {
          transport.observer.emit(
            SfuMediaEmitData(
              SfuMediaEvents.IceCandidate(it.event.candidate),
            ),
          )
        }
      }
      is UnifiedPlanEvents.DataChannelMessage -> {
        // The unchecked casts throw if "channel" or "message" is missing or has another type.
        val data = it.event.map as Map<String, Any>
        val channel = data["channel"] as DataChannel
        // The first channel seen for a label is kept; later channels with the same label don't
        // replace it.
        if (!transport._dataChannels.containsKey(channel.label)) {
          transport._dataChannels[channel.label] = channel
        }
        val dcmsgstr = data["message"] as String

        transport.logger.traceLog(
          "DyteMediaClient: HiveTransport: DataChannel message received - $dcmsgstr on ${channel.id} ${channel.label}",
        )
        val dcmsg: DCMessageChunked
        try {
          dcmsg = Json.decodeFromString(DCMessageChunked.serializer(), dcmsgstr)
        }
        catch(err: Exception) {
          transport.logger.traceLog("DyteMediaClient: HiveTransport: Error parsing datachannel message chunk - $err")
          return
        }

        // For example, count 3 accepts only indices 0, 1 and 2, so stray indices can't fill the
        // cache.
        if (dcmsg.count <= 0 || dcmsg.chunkIndex !in 0 until dcmsg.count) {
          transport.logger.traceLog("DyteMediaClient: HiveTransport: Invalid datachannel message chunk index ${dcmsg.chunkIndex} of ${dcmsg.count}")
          return
        }

        // Chunks are cached per message id, by index, as they arrive, until every index is filled;
        // the declared count allocates nothing
        if(!transport.dataChannelCache.containsKey(dcmsg.id)) {
          transport.dataChannelCache[dcmsg.id] = mutableMapOf()
        }
        val cachedChunks = transport.dataChannelCache[dcmsg.id]!!
        // A resent index overwrites the earlier chunk, so it doesn't inflate the size.
        cachedChunks[dcmsg.chunkIndex] = dcmsg

        if(transport.dataChannelCache[dcmsg.id]?.size == dcmsg.count) {
          // Catches chunks of one id that declared different counts: stored indices 4 and 0 give
          // size 2, yet index 1 is missing.
          if((0 until dcmsg.count).all { it in cachedChunks }) {
            // Chunks are joined by index, not arrival order: "b" at 1 and "a" at 0 give "ab".
            val message = (0 until dcmsg.count).fold("") { acc, index -> acc + cachedChunks[index]!!.chunk }
            // The entry is removed before parsing, so a malformed message is dropped, not retried.
            transport.dataChannelCache.remove(dcmsg.id)
            try {
              val parsedMessage = Json.decodeFromString(DCMessage.serializer(), message)
              transport.observer.emit(
                SfuMediaEmitData(
                  SfuMediaEvents.DataChannelMessage(
                    map = mapOf(
                      "channel" to channel,
                      "parsedMessage" to parsedMessage,
                    )),
                ),
              )
            }
            catch(err: Exception) {
              transport.logger.traceWarning("DyteMediaClient: HiveTransport: Error assembling datachannel message chunks - $err")
            }
          }
        }
      }
      else -> {}
    }
  }
}
