/*
 * Wraps a received media track as a consumer: pause and resume toggle the track's enabled flag,
 * close stops the track unless it is reused, and each of these changes, plus the track ending, is
 * emitted on the observer flow. The init block launches collection of the track's ended events in
 * the given scope when the consumer is built. Once closed is set, a later close returns at once,
 * pause and resume only log, and getStats throws.
 */
package io.evbenor.media.cloudflare

import io.evbenor.media.common.BaseConsumer
import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.onEnded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class CfConsumer(
    private val options: CfInternalConsumerOptions,
    coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger,
) : BaseConsumer(options, coroutineScope, logger) {
    /**
     * The !! means construction throws NullPointerException when options carries no id or no
     * track.
     */
    val id: String = options.id!!
    val localId: String = options.localId
    val producerId: String = options.producerId
    val sdp = options.sessionDescription
    private val handler = options.handler

    val track = options.track!!
    /**
     * Defaults to false when unset, so close stops the track unless reuse was asked for.
     */
    private val reuseTrack = options.reuseTrack ?: false
    var paused: Boolean = options.paused ?: false
        private set
    var peerId: String = options.producingPeerId
        private set
    var transportId: String = options.producingTransportId
        private set
    val appData: Map<String, Any>? = options.appData
    /**
     * Reads options.paused directly, so it keeps the value given at construction, null if unset,
     * while paused follows pause and resume.
     */
    val remotelyPaused: Boolean?
        get() = options.paused

    val kind = track.kind

    val ssrc = options.ssrc

    /**
     * No replay or buffer: emit suspends until every current subscriber takes the event, and
     * events emitted with no subscribers are lost.
     */
    val observer = MutableSharedFlow<SfuMediaEmitData>()

    var closed = false
        private set

    init {
        coroutineScope.launch {
            handleTrack()
        }
    }

    suspend fun close(reason: String) {
        // todo check: how to ensure this is not called concurrently
        if (closed) {
            return
        }
        logger.traceLog("DyteMediaClient: CfConsumer: close() with reason: $reason")

        // Set before the track is stopped so that any later close, pause or resume call returns
        // early.
        closed = true
        if (!reuseTrack) {
            destroyTrack()
        }

        observer.emit(SfuMediaEmitData(SfuMediaEvents.Close(reason)))
    }

    suspend fun getStats(): RtcStatsReport {
        if (closed) {
            throw IllegalStateException("Consumer closed")
        }
        // The handler looks stats up by localId, not by the server-side id.
        return handler.getReceiverStats(localId)
    }

    suspend fun pause() {
        logger.traceLog("DyteMediaClient: CfConsumer: pause() for $id")
        if (closed) {
            logger.traceLog("DyteMediaClient: CfConsumer: pause(): Consumer closed")
            return
        }

        paused = true
        // Only the local track is disabled; this method sends nothing to the remote side.
        track.enabled = false
        observer.emit(SfuMediaEmitData(SfuMediaEvents.Pause))
    }

    suspend fun resume() {
        logger.traceLog("DyteMediaClient: CfConsumer: resume() for $id")
        if (closed) {
            logger.traceLog("DyteMediaClient: CfConsumer: resume(): Consumer closed")
            return
        }

        paused = false
        track.enabled = true
        observer.emit(SfuMediaEmitData(SfuMediaEvents.Resume))
    }

    private suspend fun onTrackEnded() {
        logger.traceLog("DyteMediaClient: CfConsumer: Track ended event")
        observer.emit(SfuMediaEmitData(SfuMediaEvents.TrackEnded))
    }

    private suspend fun handleTrack() {
        track.onEnded.collect {
            onTrackEnded()
        }
    }

    private fun destroyTrack() {
        try {
            // A failure here is logged and swallowed, so close still goes on to emit Close.
            track.stop()
        } catch (error: Exception) {
            logger.traceError(error.toString())
        }
    }
}
