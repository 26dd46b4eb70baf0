/*
 * Defines the abstract WebRTC transport handler that the media client drives. run receives the
 * transport setup, and send, receive, sendDataChannel and receiveDataChannel add media or data
 * channels to it. The localId strings returned by send and receive are the keys that stopSending,
 * stopReceiving and the stats methods take. Subclasses report events through the shared observer
 * flow.
 */
package io.evbenor.media.handlers

import io.evbenor.media.EmitData
import io.evbenor.media.IceParameters
import io.evbenor.media.SctpCapabilities
import io.evbenor.media.SendDataChannelArguments
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.RtcStatsReport
import kotlinx.coroutines.flow.MutableSharedFlow

abstract class HandlerInterface() {
  /**
   * With no replay and no buffer, emit suspends until every current collector takes the value, and
   * values emitted while nothing collects are lost.
   */
  internal val observer: MutableSharedFlow<EmitData> =
      MutableSharedFlow()

  /**
   * This returns the mutable flow itself, so callers can also emit into it.
   */
  fun getObserver() = observer

  abstract var name: String

  abstract suspend fun close()

  abstract suspend fun getNativeRtpCapabilities(): RtpCapabilities

  abstract suspend fun getNativeSctpCapabilities(): SctpCapabilities

  abstract suspend fun run(options: HandlerRunOptions): Unit

  abstract suspend fun updateIceServers(iceServer: List<IceServer>): Unit

  abstract suspend fun restartIce(iceParameters: IceParameters): Unit

  abstract suspend fun getTransportStats(): List<RtcStatsReport>

  abstract suspend fun send(options: HandlerSendOptions): HandlerSendResult

  abstract suspend fun stopSending(localId: String, reason: String? = null)

  abstract suspend fun replaceTrack(options: ReplaceTrackOptions)

  abstract suspend fun setMaxSpatialLayers(options: SetMaxSpatialLayerOptions)

  abstract suspend fun setRtpEncodingParameters(options: SetRtpEncodingParametersOptions)

  abstract suspend fun getSenderStats(localId: String): RtcStatsReport

  abstract suspend fun sendDataChannel(options: SendDataChannelArguments): HandlerSendDataChannelResult

  abstract suspend fun receive(options: HandlerReceiveOptions): HandlerReceiveResult

  abstract suspend fun stopReceiving(localId: String)

  abstract suspend fun getReceiverStats(localId: String): RtcStatsReport

  abstract suspend fun receiveDataChannel(options: HandlerReceiveDataChannelOptions): HandlerReceiveDataChannelResult

  companion object {
    /**
     * Each call builds a new UnifiedPlan that uses the given logger.
     */
    fun handlerFactory(logger: IMediaClientLogger): HandlerInterface {
      return UnifiedPlan(logger)
    }
  }
}
