/*
 * Declares the contract a handler implements over a single peer connection. It is set up from run
 * options, and each negotiation step returns an offer together with a callback that accepts the
 * answer. Tracks are sent, replaced, stopped, paused or resumed by a local id string. Subclasses
 * supply the name and the peer connection, and the transceiver map is the only state implemented
 * here.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.PeerConnection
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpTransceiver

abstract class HiveHandlerInterface {

    abstract val name: String
    abstract val pc: PeerConnection
    /**
     * Starts empty for each instance and allows null values, so a key that is present does not
     * guarantee a transceiver.
     */
    val mapMidTransceiver: MutableMap<String, RtpTransceiver?> = mutableMapOf<String, RtpTransceiver?>();

    abstract suspend fun init(options: HiveHandlerRunOptions)
    abstract fun close()

    abstract suspend fun connect(): HiveGenericHandlerResult
    abstract suspend fun updateIceServers(iceServers: List<IceServer>)
    abstract suspend fun restartIce(): HiveGenericHandlerResult
    abstract suspend fun getTransportStats(): RtcStatsReport?

    abstract suspend fun send(options: HiveHandlerSendOptions): HiveHandlerSendResult
    abstract suspend fun stopSending(localId: String): HiveGenericHandlerResult
    abstract suspend fun replaceTrack(localId: String, track: MediaStreamTrack?)
    abstract suspend fun setMaxSpatialLayer(localId: String, spatialLayer: Long)
    abstract suspend fun setRtpEncodingParameters(localId: String, params: Any)
    abstract fun getSenderStats(localId: String): List<RtcStatsReport>
    abstract suspend fun stopReceiving(localId: String): HiveGenericHandlerResult
    abstract suspend fun pauseReceiving(localId: String): HiveGenericHandlerResult
    abstract suspend fun resumeReceiving(localId: String): HiveGenericHandlerResult
    abstract suspend fun getReceiverStats(localId: String): List<RtcStatsReport>
}
