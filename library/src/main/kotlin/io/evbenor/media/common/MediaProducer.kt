/*
 * Wraps one outgoing media track and forwards pause, resume, track swaps, spatial layer, encoding
 * and stats requests to a handler keyed by localId, reporting Close, Pause, Resume and TrackEnded
 * as events on observer. Construction copies the option flags and starts a coroutine that watches
 * the current track for its end; replaceTrack cancels that watcher and starts one for the new
 * track. After close, pause and resume quietly return while getStats, replaceTrack,
 * setMaxSpatialLayer and setRtpEncodingParameters throw. The stopTracks, disableTrackOnPause and
 * zeroRtpOnPause flags decide whether tracks are stopped, disabled or detached from the sender.
 */
package io.evbenor.media.common

import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.onEnded
import io.evbenor.webrtc.readyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class MediaProducer internal constructor(
    private val options: MediaInternalProducerOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger
) {
    val id: String = options.id
    val localId: String = options.localId
    var closed: Boolean = false
        private set
    private val handler: MediaHandlerInterface = options.handler
    var track: MediaStreamTrack = options.track
        private set
    val kind: MediaStreamTrackKind = track.kind
    var paused: Boolean = false
        private set
    var maxSpatialLayer: Long? = null
        private set
    private val stopTracks: Boolean
    private val disableTrackOnPause: Boolean
    private val zeroRtpOnPause: Boolean
    val appData: Map<String, Any>
    val observer: MutableSharedFlow<SfuMediaEmitData> = MutableSharedFlow()
    private var trackListener: Job? = null

    init {
        stopTracks = options.stopTracks
        disableTrackOnPause = options.disableTrackOnPause
        zeroRtpOnPause = options.zeroRtpOnPause
        appData = options.appData
        // With disableTrackOnPause the initial paused state mirrors the track, so a track passed
        // in disabled makes the producer start paused.
        if (disableTrackOnPause) {
            this.paused = !track.enabled
        }

        trackListener = coroutineScope.launch {
            handleTrack()
        }
    }

    suspend fun close(reason: String?) {
        if (this.closed) {
            return
        }

        logger.traceLog("DyteMediaClient: BaseProducer: close() with reason: $reason")

        // Set before the suspending calls below so a repeated close returns at the guard and emits
        // no second Close event.
        this.closed = true

        this.destroyTrack()

        // For the transport-closed and disconnection-cleanup reasons the handler is not asked to
        // stop sending and Close carries no handler result; any other reason, null included, calls
        // stopSending first.
        if (reason != REASON_TRANSPORT_CLOSED && reason != REASON_DISCONNECTION_CLEANUP) {
            val handlerResult = this.handler.stopSending(this.localId)

            this.observer.emit(SfuMediaEmitData(SfuMediaEvents.Close(reason, handlerResult)))
        } else {
            this.observer.emit(SfuMediaEmitData(SfuMediaEvents.Close(reason)))
        }
    }

    suspend fun getStats(): RtcStatsReport? {
        if (this.closed) {
            throw IllegalStateException("Producer closed")
        }

        return this.handler.getSenderStats(this.localId)
    }

    suspend fun pause() {
        logger.traceLog("DyteMediaClient: BaseProducer: pause() for $id")
        if (this.closed) {
            logger.traceLog("DyteMediaClient: BaseProducer: pause(): Producer closed")
            return
        }

        this.paused = true

        if (this.disableTrackOnPause) {
            track.enabled = false
        }

        // The sender is detached by giving it a null track while the producer keeps track, which
        // lets resume reattach the same track.
        if (this.zeroRtpOnPause) {
            this.handler.replaceTrack(this.localId, null)
        }

        this.observer.emit(SfuMediaEmitData(SfuMediaEvents.Pause))
    }

    suspend fun resume() {
        logger.traceLog("DyteMediaClient: BaseProducer: resume() for $id")
        if (this.closed) {
            logger.traceLog("DyteMediaClient: BaseProducer: resume(): Producer closed")
            return
        }

        this.paused = false

        if (this.disableTrackOnPause) {
            this.track.enabled = true
        }

        if (this.zeroRtpOnPause) {
            this.handler.replaceTrack(this.localId, this.track)
        }

        this.observer.emit(SfuMediaEmitData(SfuMediaEvents.Resume))
    }

    suspend fun replaceTrack(newTrack: MediaStreamTrack?) {
        logger.traceLog("DyteMediaClient: BaseProducer: replaceTrack() with ${newTrack?.id}")
        if (this.closed) {
            // The passed track will never be attached, so it is stopped here when stopTracks is
            // set, and the call still throws.
            if (newTrack != null && this.stopTracks) {
                try {
                     newTrack.stop()
                } catch (error: Exception) {
                    logger.traceError("DyteMediaClient: BaseProducer: error on replaceTrack(): ${error.message}")
                }
            }

            throw IllegalStateException("Producer closed")
        }
        if (newTrack != null && newTrack.readyState is MediaStreamTrackState.Ended) {
            throw IllegalStateException("Track ended")
        }

        // Equality via ==, so passing the current track again changes nothing and emits nothing.
        if (newTrack == this.track) {
            logger.traceLog("DyteMediaClient: BaseProducer: replaceTrack(): Same track, ignored")
            return
        }

        // While paused with zeroRtpOnPause the sender stays detached and the new track is only
        // stored. Example: paused producer, replaceTrack(B) skips the handler; resume then calls
        // handler.replaceTrack(localId, B).
        if (!this.zeroRtpOnPause || !this.paused) {
            this.handler.replaceTrack(this.localId, newTrack)
        }
        // A null track only detaches the sender; the producer keeps its current track.
        if (newTrack == null) return

        // Cancelled first so the dropped track's watcher can no longer emit TrackEnded for this
        // producer.
        trackListener?.cancel()
        this.destroyTrack()

        track = newTrack!!

        // Keeps the new track's enabled state in line with paused, so a swap during a pause does
        // not re-enable sending.
        if (this.disableTrackOnPause) {
            this.track.enabled = !paused
        }

        trackListener = coroutineScope.launch {
            this@MediaProducer.handleTrack()
        }
    }

    suspend fun setMaxSpatialLayer(spatialLayer: Long) {
        if (this.closed) {
            throw IllegalStateException("closed")
        } else if (this.kind != MediaStreamTrackKind.Video) {
            throw UnsupportedOperationException("Not a Video Producer")
        }

        val current = this.maxSpatialLayer

        // The first call always reaches the handler because maxSpatialLayer starts null; later
        // calls skip it when the layer is unchanged. The field is updated only after the handler
        // returns, so a throwing handler leaves the old value.
        if (current == null || spatialLayer != current) {
            this.handler.setMaxSpatialLayer(this.localId, spatialLayer)
            this.maxSpatialLayer = spatialLayer
        }
    }

    suspend fun setRtpEncodingParameters(params: CommonRtpEncodingParameters) {
        if (this.closed) {
            throw IllegalStateException("Producer closed")
        }

        this.handler.setRtpEncodingParameters(this.localId, params)
    }


    private suspend fun onTrackEnded() {
        logger.traceLog("DyteMediaClient: BaseProducer: Track ended event")
        this.observer.emit(SfuMediaEmitData(SfuMediaEvents.TrackEnded))
    }

    private suspend fun handleTrack() {
        this.track.onEnded.collect{
            this.onTrackEnded()
        }
    }

    /**
     * Failures from stop are logged rather than thrown, so close and replaceTrack carry on past
     * this step.
     */
    private fun destroyTrack() {
        try {
            if (this.stopTracks) {
                this.track.stop()
            }
        } catch (error: Exception) {
            logger.traceError(error.toString())
        }
    }
}
