/*
 * Contract for a peer-connection handler used by transports. connect, restartIce, stopSending and
 * the receiving-control methods return an offer with an answer callback. Sending and receiving are
 * addressed by a localId string, and subclasses supply the connection, name and all behaviour.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.PeerConnection
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpReceiver
import io.evbenor.webrtc.RtpTransceiver

abstract class MediaHandlerInterface {
    abstract val pc: PeerConnection
    /**
     * Both maps are keyed by mid and are public and mutable. This base class declares them but
     * never reads or writes them.
     */
    val mapMidTransceiver: MutableMap<String, RtpTransceiver> =
        mutableMapOf()
    val mapMidReceiver: MutableMap<String, RtpReceiver> = mutableMapOf()

    abstract val name: String

    abstract fun close()
    abstract suspend fun init(options: MediaHandlerRunOptions)
    abstract suspend fun connect(): MediaGenericHandlerResult
    abstract suspend fun updateIceServers(iceServers: List<IceServer>)
    abstract suspend fun restartIce(): MediaGenericHandlerResult
    abstract suspend fun getTransportStats(): RtcStatsReport
    abstract suspend fun send(options: MediaHandlerSendOptions): MediaHandlerSendResult
    abstract suspend fun stopSending(localId: String): MediaGenericHandlerResult
    /**
     * A null track is accepted by the signature.
     */
    abstract suspend fun replaceTrack(localId: String, track: MediaStreamTrack?)
    abstract suspend fun setMaxSpatialLayer(localId: String, spatialLayer: Long)
    abstract suspend fun setRtpEncodingParameters(localId: String, params: Any)
    abstract suspend fun getSenderStats(localId: String): RtcStatsReport
    abstract suspend fun stopReceiving(localId: String): MediaGenericHandlerResult
    abstract suspend fun pauseReceiving(localId: String): MediaGenericHandlerResult
    abstract suspend fun resumeReceiving(localId: String): MediaGenericHandlerResult
    abstract suspend fun getReceiverStats(localId: String): RtcStatsReport
}
