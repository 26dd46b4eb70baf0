/*
 * Represents one received media track and its lifecycle flags, and publishes state changes as
 * string events on a shared flow. close and transportClosed both set closed, stop the track and
 * emit "@close", and the closed check makes each a no-op after the first call. pause and resume
 * change paused and track.enabled together and emit "@pause" or "@resume"; once closed, they only
 * log an error. getStats forwards to the handler and throws when closed.
 */
package io.evbenor.media

import io.evbenor.media.handlers.HandlerInterface
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpReceiver
import io.evbenor.webrtc.onEnded

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest

data class Consumer(
    val id: String,
    val localID: String,
    val producerID: String,
    var closed: Boolean = false,
    var rtpReceiver: RtpReceiver?,
    var track: MediaStreamTrack,
    val rtpParameters: LocalRtpParameters,
    val appData: Map<String, Any>,
    val stream: MediaStream,
    var peerID: String?,
    var paused: Boolean = !track.enabled,
    private val logger: IMediaClientLogger,
    private val handler: HandlerInterface,
) {
    /**
     * With no replay or extra buffer, emit suspends until every current subscriber has taken the
     * value, and events emitted while nobody collects are lost.
     */
    val observer = MutableSharedFlow<EmitData>()
    /**
     * Read once at construction, so assigning a new track later leaves kind unchanged.
     */
    val kind: MediaStreamTrackKind = track.kind
    suspend fun close() {
        // Returning early stops a second close from stopping the track again or emitting a
        // duplicate "@close".
        if (this.closed) return
        logger.traceLog("MEDIASOUP: Consumer: close()")
        // Set before the suspending emit, so a pause or resume that runs meanwhile already sees
        // the consumer as closed.
        closed = true
        destroyTrack()
        observer.emit(EmitData("@close"))
    }

    suspend fun transportClosed() {
        // Same effect as close; only the log text differs.
        if (closed) return
        logger.traceLog("MEDIASOUP: Consumer: transportClosed()")
        closed = true
        destroyTrack()
        observer.emit(EmitData("@close"))
    }

    @Throws(Exception::class)
    suspend fun getStats(): RtcStatsReport {
        if (closed) {
            throw Exception("closed")
        }
        // The handler looks up stats by localID, not by id.
        return handler.getReceiverStats(localID)

    }

    suspend fun pause() {
        logger.traceLog("MEDIASOUP: Consumer: pause()")
        if (closed) {
            logger.traceError("Consumer: pause() | Consumer closed.")
            return
        }
        paused = true
        // Disabling the track without stopping it lets resume turn it back on.
        track.enabled = false
        observer.emit(EmitData("@pause"))
    }

    suspend fun resume() {
        logger.traceLog("MEDIASOUP: Consumer: resume()")
        if (closed) {
            logger.traceError("Consumer: resume() | Consumer closed.")
            return
        }
        paused = false
        track.enabled = true
        observer.emit(EmitData("@resume"))
    }

    private suspend fun onTrackEnded() {
        logger.traceLog("MEDIASOUP: Consumer: track ended event")
        observer.emit(EmitData("@trackended"))
    }

    private suspend fun handleTrack() {
        track.onEnded.collectLatest { onTrackEnded() }
    }

    private fun destroyTrack() {
        try {
            // Any exception from stop is swallowed, so closing still goes on to emit "@close".
            track.stop()
        } catch (e: Exception) {
        }
    }

    // logger and handler are not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is Consumer &&
            other.id == id &&
            other.localID == localID &&
            other.producerID == producerID &&
            other.closed == closed &&
            other.rtpReceiver == rtpReceiver &&
            other.track == track &&
            other.rtpParameters == rtpParameters &&
            other.paused == paused &&
            other.appData == appData &&
            other.stream == stream &&
            other.peerID == peerID
    }

    /**
     * XORs the same fields that equals compares, so equal consumers get equal hashes.
     */
    override fun hashCode(): Int {
        return id.hashCode() xor localID.hashCode() xor producerID.hashCode() xor closed.hashCode() xor
            (rtpReceiver?.hashCode() ?: 0) xor track.hashCode() xor rtpParameters.hashCode() xor
            paused.hashCode() xor appData.hashCode() xor stream.hashCode() xor (peerID?.hashCode() ?: 0)
    }

}
