/*
 * Wraps one received media track as a consumer, taking its ids, handler, track and flags from the
 * options at construction and reporting lifecycle changes as HiveEmitData events on the observer
 * flow. Construction launches a coroutine in the given scope that forwards the track's ended
 * events as "trackended". pause and resume toggle the track's enabled flag and emit "pause" or
 * "resume". close is one-way: it cancels that coroutine, stops the track unless it is reused, and
 * emits "close" with the reason. After close, pause and resume only log, while getStats throws.
 */
package io.evbenor.media.hive

import io.evbenor.media.common.BaseConsumer
import io.evbenor.media.common.HiveEmitData
import io.evbenor.media.common.MediaInternalConsumerOptions
import io.evbenor.media.common.MediaHandlerInterface
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.onEnded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class HiveConsumer(
    private val options: MediaInternalConsumerOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger
) : BaseConsumer(options, coroutineScope, logger) {
    private var _closed: Boolean = false // Whether the Consumer is closed.
    private val _id: String // Consumer id.
    private val _localId: String // Local id.
    private val _producerId: String // Associated Producer id.
    private val _handler: MediaHandlerInterface // Transport handler used
    private val _track: MediaStreamTrack // Track
    private val _reuseTrack: Boolean // Reuse track?
    private var _paused: Boolean = false // Paused
    private var _peerId: String
    var transportId: String // Producing Transport Id
        private set
    private val _appData: Map<String, Any>? // App data.
    private val _kind: MediaStreamTrackKind // Kind
    private val _ssrc: Long?
    val observer: MutableSharedFlow<HiveEmitData> =
        MutableSharedFlow() // Observer instance.

    private var trackListener: Job? = null

    init {
        // Throws NullPointerException when options.id is null, and the same happens for
        // options.track below.
        this._id = options.id!!
        this._localId = options.localId
        this._producerId = options.producerId
        this._handler = options.handler
        this._track = options.track!!
        // A null reuseTrack or paused in the options counts as false.
        this._reuseTrack = options.reuseTrack == true
        this._paused = options.paused == true
        this._peerId = options.producingPeerId
        this.transportId = options.producingTransportId
        this._appData = options.appData
        this._kind = this._track.kind
        this._ssrc = options.ssrc

        // Collects track-ended events until close() cancels this collection.
        trackListener = this.coroutineScope.launch {
            this@HiveConsumer._handleTrack()
        }
    }

    fun getId(): String {
        return this._id
    }

    fun getPeerId(): String {
        return this._peerId
    }

    fun getLocalId(): String {
        return this._localId
    }

    fun getProducerId(): String {
        return this._producerId
    }

    fun getClosed(): Boolean {
        return this._closed
    }

    fun getKind(): MediaStreamTrackKind {
        return this._kind
    }

    fun getTrack(): MediaStreamTrack {
        return this._track
    }

    fun getPaused(): Boolean {
        return this._paused
    }

    /**
     * Returns the paused value given in the options, which may be null. Unlike getPaused(),
     * pause() and resume() never change it.
     */
    fun getRemotelyPaused(): Boolean? {
        return options.paused
    }

    fun getAppData(): Map<String, Any>? {
        return this._appData
    }

    fun getSsrc(): Long? {
        return this._ssrc
    }

    /**
     * A repeated call after the first returns at once, with no logging, stopping or emitting.
     */
    suspend fun close(reason: String) {
        if (this._closed) return
        this.logger.traceLog("DyteMediaClient: HiveConsumer: close() with reason: $reason")
        this._closed = true
        // Forwarding of ended events stops here, before the track itself is stopped.
        trackListener?.cancel()
        // When reuseTrack was true in the options, the track is left running.
        if (!this._reuseTrack) this._destroyTrack()
        // The close event carries the reason given to this call.
        observer.emit(HiveEmitData("close", reason))
    }

    /**
     * Unlike pause and resume, which quietly return, this throws IllegalStateException on a closed
     * consumer. The handler looks up the stats by the local id, not by getId().
     */
    suspend fun getStats(): RtcStatsReport? {
        if (this._closed) throw IllegalStateException("Consumer closed");
        return this._handler.getReceiverStats(this._localId)
    }

    suspend fun pause() {
        this.logger.traceLog("DyteMediaClient: HiveConsumer: pause() for ${this._id}")
        if (this._closed) {
            this.logger.traceLog("DyteMediaClient: HiveConsumer: pause(): Consumer closed")
            return
        }

        // Pausing only sets the flag, disables the local track and emits. getRemotelyPaused keeps
        // its value.
        this._paused = true
        this._track.enabled = false
        observer.emit(HiveEmitData("pause"))
    }

    suspend fun resume() {
        this.logger.traceLog("DyteMediaClient: HiveConsumer: resume() for ${this._id}")
        if (this._closed) {
            this.logger.traceLog("DyteMediaClient: HiveConsumer: resume(): Consumer closed")
            return
        }

        this._paused = false
        this._track.enabled = true
        observer.emit(HiveEmitData("resume"))
    }

    private suspend fun _onTrackEnded() {
        logger.traceLog("DyteMediaClient: HiveConsumer: Track ended event")
        observer.emit(HiveEmitData("trackended"))
    }

    /**
     * Runs while the onEnded flow is being collected, and each value it yields becomes one
     * trackended emission.
     */
    private suspend fun _handleTrack() {
            _track.onEnded.collect {
                this@HiveConsumer._onTrackEnded()
            }
    }

    /**
     * Errors from stop() are logged and not rethrown, so close() still goes on to emit its close
     * event.
     */
    private fun _destroyTrack() {
        try {
            this._track.stop()
        } catch (error: Exception) {
            logger.traceError(error.toString())
        }
    }
}
