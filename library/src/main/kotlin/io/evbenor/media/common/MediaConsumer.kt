/*
 * Wraps one received media track as a consumer that is driven by pause(), resume() and close(),
 * each of which reports through the observer flow. Construction launches a coroutine in the given
 * scope that forwards the track's ended events until close() cancels it. After closed is set,
 * pause and resume do nothing, getStats throws and close returns early.
 */
package io.evbenor.media.common

import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.onEnded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class MediaConsumer(
    private val options: MediaInternalConsumerOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger,
) {
    private val _id: String
    private val _localId: String
    private val _producerId: String

    var closed: Boolean = false
        private set

    private val _handler: MediaHandlerInterface
    private val _track: MediaStreamTrack
    private val _reuseTrack: Boolean

    var paused: Boolean = false
        private set

    var peerId: String
        private set

    var transportId: String
        private set

    private val _appData: Map<String, Any>?
    private val _kind: MediaStreamTrackKind
    private val _ssrc: Long?

    val observer: MutableSharedFlow<SfuMediaEmitData>

    private var trackListener: Job? = null

    init {
        // Both id and track must be present, because a null in either throws NullPointerException
        // before the listener is launched.
        _id = options.id!!
        _localId = options.localId
        _producerId = options.producerId
        _handler = options.handler
        _track = options.track!!
        // Absent options default to false, so a consumer whose paused option is null starts
        // unpaused, and one without reuseTrack stops its track on close.
        _reuseTrack = options.reuseTrack ?: false
        paused = options.paused ?: false
        peerId = options.producingPeerId
        transportId = options.producingTransportId
        _appData = options.appData
        _kind = _track.kind
        _ssrc = options.ssrc

        // The flow is built with no replay and no buffer, so emit suspends until every current
        // collector takes the event, and an event sent with no collector is lost.
        observer = MutableSharedFlow()

        // Collects track-ended events until close() cancels it.
        trackListener = coroutineScope.launch {
            _handleTrack()
        }
    }

    val id: String
        get() = _id

    val localId: String
        get() = _localId

    val producerId: String
        get() = _producerId

    val kind: MediaStreamTrackKind
        get() = _kind

    val track: MediaStreamTrack
        get() = _track

    /**
     * Reads the options value directly, so it stays null if none was given and does not follow
     * pause() or resume().
     */
    val remotelyPaused: Boolean?
        get() = options.paused

    val appData: Map<String, Any>?
        get() = _appData

    val ssrc: Long?
        get() = _ssrc

    suspend fun close(reason: String) {
        if (closed) {
            return
        }

        logger.traceLog("DyteMediaClient: MediaConsumer: close() with reason: $reason")

        // Because closed is set before the suspending emit, a later close() returns early and
        // Close is sent only once.
        closed = true
        trackListener?.cancel()

        if (!_reuseTrack) {
            _destroyTrack()
        }

        observer.emit(SfuMediaEmitData(SfuMediaEvents.Close(reason = reason)))
    }

    suspend fun getStats(): RtcStatsReport? {
        if (closed) {
            throw IllegalStateException("Consumer closed")
        }

        return _handler.getReceiverStats(_localId)
    }

    suspend fun pause() {
        logger.traceLog("DyteMediaClient: MediaConsumer: pause() for $_id")

        if (closed) {
            logger.traceLog("DyteMediaClient: MediaConsumer: pause(): Consumer closed")
            return
        }

        // There is no check for an existing pause, so repeated calls each emit Pause again, and
        // disabling the track mutes it without stopping it.
        paused = true
        _track.enabled = false

        observer.emit(SfuMediaEmitData(SfuMediaEvents.Pause))
    }

    suspend fun resume() {
        logger.traceLog("DyteMediaClient: MediaConsumer: resume() for $_id")

        if (closed) {
            logger.traceLog("DyteMediaClient: MediaConsumer: resume(): Consumer closed")
            return
        }

        paused = false
        _track.enabled = true

        observer.emit(SfuMediaEmitData(SfuMediaEvents.Resume))
    }

    private suspend fun _onTrackEnded() {
        logger.traceLog("DyteMediaClient: MediaConsumer: Track ended event")

        observer.emit(SfuMediaEmitData(SfuMediaEvents.TrackEnded))
    }

    private suspend fun _handleTrack() {
        _track.onEnded.collect {
            _onTrackEnded()
        }
    }

    private fun _destroyTrack() {
        // A failure from stop() is only logged, so close() still goes on to emit Close.
        try {
            _track.stop()
        } catch (error: Exception) {
            logger.traceError(error.toString())
        }
    }
}
