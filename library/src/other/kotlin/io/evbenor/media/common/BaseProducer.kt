/*
 * Wraps one outgoing media track and the handler's sender for it, tracking paused, closed and
 * spatial-layer state and announcing each change as an event on a shared flow. On construction and
 * after each track swap, a coroutine collects the current track's end signal and re-emits it as a
 * TrackEnded event. Depending on the options, pause and resume toggle the track's enabled flag,
 * detach the sender's track, or both. replaceTrack follows the same rules, so a paused producer
 * keeps sending nothing. Once close has run, later calls either return early or throw.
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
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class BaseProducer(
    private val options: MediaInternalProducerOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger
) {
    val id = options.id
    val localId = options.localId

    private val handler: MediaHandlerInterface = options.handler
    var track: MediaStreamTrack = options.track
        private set
    val kind: MediaStreamTrackKind = track.kind
    /**
     * When pausing works by disabling the track, a track that arrives already disabled counts as
     * paused from the start.
     */
    var paused = if (options.disableTrackOnPause) !track.enabled else false
        private set
    var closed = false
        private set
    var maxSpatialLayer: Long? = null
        private set

    private val stopTracks = options.stopTracks
    private val disableTrackOnPause = options.disableTrackOnPause
    private val zeroRtpOnPause = options.zeroRtpOnPause

    val appData = options.appData
    val observer: MutableSharedFlow<SfuMediaEmitData> = MutableSharedFlow()
    private var trackListener: Job? = null

    /**
     * Start listening for the first track's end event; the job is kept so replaceTrack can cancel
     * it.
     */
    init {
        trackListener = coroutineScope.launch {
            handleTrack()
        }
    }

    suspend fun close(reason: String?) {
        if (closed) {
            return
        }

        logger.traceLog("DyteMediaClient: BaseProducer: close() with reason: $reason")
        closed = true

        destroyTrack()

        // For these two reasons the handler's sender is not stopped, and the Close event carries
        // no handler result.
        if (reason != "transport closed" && reason != "disconnection cleanup") {
            val handlerResult = handler.stopSending(localId)
            observer.emit(SfuMediaEmitData(SfuMediaEvents.Close(reason, handlerResult)))
        } else {
            observer.emit(SfuMediaEmitData(SfuMediaEvents.Close(reason)))
        }
    }

    suspend fun getStats(): RtcStatsReport {
        if (closed) {
            throw IllegalStateException("Producer closed")
        }
        return handler.getSenderStats(localId);
    }

    suspend fun pause() {
        logger.traceLog("DyteMediaClient: BaseProducer: pause() for $id")
        if (closed) {
            logger.traceLog("DyteMediaClient: BaseProducer: pause(): Producer closed")
            return
        }
        paused = true
        if (disableTrackOnPause) {
            track.enabled = false
        }
        // Detaching the track with null leaves the sender emitting no RTP while paused; resume
        // attaches the current track again.
        if (zeroRtpOnPause) {
            handler.replaceTrack(localId, null)
        }
        observer.emit(SfuMediaEmitData(SfuMediaEvents.Pause))
    }

    suspend fun resume() {
        logger.traceLog("DyteMediaClient: BaseProducer: resume() for $id")
        if (closed) {
            logger.traceLog("DyteMediaClient: BaseProducer: resume(): Producer closed")
            return
        }

        paused = false
        if (disableTrackOnPause) {
            track.enabled = true
        }
        if (zeroRtpOnPause) {
            handler.replaceTrack(localId, track)
        }
        observer.emit(SfuMediaEmitData(SfuMediaEvents.Resume))
    }

    suspend fun replaceTrack(newTrack: MediaStreamTrack?) {
        logger.traceLog("DyteMediaClient: BaseProducer: replaceTrack() with ${newTrack?.id}")

        // A track handed to a closed producer is still stopped when stopTracks is set, so it is
        // not left running before the throw.
        if (closed) {
            if (newTrack != null && stopTracks) {
                try {
                    newTrack.stop()
                } catch (e: Exception) {
                    logger.traceError("DyteMediaClient: BaseProducer: error on replaceTrack(): ${e.message}")
                }
            }
            throw IllegalStateException("Producer closed")
        } else if (newTrack != null && newTrack.readyState is MediaStreamTrackState.Ended) {
            throw IllegalStateException("Track ended")
        } else {
            if (newTrack == track) {
                logger.traceLog("DyteMediaClient: BaseProducer: replaceTrack(): Same track, ignored")
                return
            }
        }

        // While paused with zeroRtpOnPause the sender must stay detached, so the new track is only
        // stored here and attached later by resume.
        if (!(zeroRtpOnPause && paused)) {
            handler.replaceTrack(localId, newTrack)
        }
        // A null track only detaches the sender; the producer keeps its current track.
        if (newTrack == null) return

        // Cancel the old end listener before the track is swapped so the old track's end signal no
        // longer reaches the observer.
        trackListener?.cancel()
        destroyTrack()
        this.track = newTrack
        // The new track takes on the current paused state, e.g. paused = true gives enabled =
        // false.
        if (disableTrackOnPause) {
            track.enabled = !paused
        }
        trackListener = coroutineScope.launch {
            handleTrack()
        }
    }

    suspend fun setMaxSpatialLayer(spatialLayer: Long) {
        if (closed) {
            throw IllegalStateException("closed")
        } else if (kind != MediaStreamTrackKind.Video) {
            throw UnsupportedOperationException("Not a Video Producer")
        }

        // Only a changed value reaches the handler. The field is set after the handler call, so if
        // that call throws, the stored layer keeps its old value.
        if (spatialLayer != maxSpatialLayer) {
            handler.setMaxSpatialLayer(localId, spatialLayer)
            maxSpatialLayer = spatialLayer
        }
    }

    suspend fun setRtpEncodingParameters(params: CommonRtpEncodingParameters) {
        if (closed) {
            throw IllegalStateException("Producer closed")
        }

        handler.setRtpEncodingParameters(localId, params)
    }

    private suspend fun onTrackEnded() {
        logger.traceLog("DyteMediaClient: BaseProducer: Track ended event")
        observer.emit(SfuMediaEmitData(SfuMediaEvents.TrackEnded))
    }

    private suspend fun handleTrack() {
        // Suspends while collecting; replaceTrack cancels this job when it swaps tracks.
        track.onEnded.collect {
            onTrackEnded()
        }
    }

    /**
     * Errors from stopping are logged, not thrown, so close and replaceTrack carry on.
     */
    private fun destroyTrack() {
        try {
            if (stopTracks) {
                track.stop()
            }
        } catch (e: Exception) {
            logger.traceError(e.toString())
        }
    }
}
