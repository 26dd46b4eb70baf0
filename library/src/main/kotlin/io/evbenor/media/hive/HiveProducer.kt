/*
 * Wraps one local media track that is being sent through a handler, keeps its closed, paused and
 * spatial-layer state, and announces "close", "pause", "resume" and "trackended" events on a
 * shared flow. Every handler call addresses the sender by localId. A coroutine started at
 * construction watches the current track for its ended event, and replaceTrack cancels it and
 * starts a new one for the incoming track. Once close has run, pause and resume return quietly
 * while the stats, track-replacement and encoding calls throw.
 */
package io.evbenor.media.hive

import io.evbenor.media.hive.handlers.HiveGenericHandlerResult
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

class HiveProducer constructor(
  options: HiveInternalProducerOptions,
  private val coroutineScope: CoroutineScope,
  private val logger: IMediaClientLogger,
) {
  /**
   * Collectors subscribe here for lifecycle events; each emit suspends until every current
   * collector has received the event, and events emitted while nobody collects are lost.
   */
  val observer = MutableSharedFlow<HiveEmitData>()
  val id = options.id
  val localId = options.localId
  var closed = false
    private set

  private val handler = options.handler
  var track: MediaStreamTrack = options.track
    private set
  val kind = track.kind
  /**
   * With disableTrackOnPause, a track that is already disabled at construction counts as paused;
   * otherwise the producer starts unpaused.
   */
  var paused = if (options.disableTrackOnPause == true) !options.track.enabled else false
    private set
  var maxSpatialLayer: Long? = null
    private set
  /**
   * Null options count as false for all three flags.
   */
  private val stopTracks = options.stopTracks == true
  private val disableTrackOnPause = options.disableTrackOnPause == true
  private val zeroRtpOnPause = options.zeroRtpOnPause == true
  val appData = options.appData
  val ssrc = options.ssrc
  private var trackListener: Job? = null

  init {
    trackListener = coroutineScope.launch {
      _handleTrack()
    }
  }

  fun getStats(): List<RtcStatsReport> {
    if (closed) throw IllegalStateException("Producer closed")
    return handler.getSenderStats(localId)
  }

  suspend fun close(reason: String?) {
    if (closed) {
      return
    }
    logger.traceLog("DyteMediaClient: HiveProducer: close() with reason: $reason")
    closed = true
    _destroyTrack()

    // A transport-level close skips handler.stopSending and emits a close event without any
    // payload.
    if (reason == REASON_TRANSPORT_CLOSED) {
      observer.emit(HiveEmitData("close"))
      return
    }

    // The offer SDP and callback that the handler returns are passed to collectors in the close
    // event.
    val handlerResult = handler.stopSending(localId) as HiveGenericHandlerResult
    observer.emit(
      HiveEmitData(
        "close", mapOf(
          "offerSdp" to handlerResult.offerSdp,
          "callback" to handlerResult.callback,
          "reason" to reason
        )
      )
    )
  }


  suspend fun pause() {
    logger.traceLog("DyteMediaClient: HiveProducer: pause() for $id")
    if (closed) {
      logger.traceLog("DyteMediaClient: HiveProducer: pause(): Producer closed")
      return
    }

    paused = true
    if (disableTrackOnPause) {
      track.enabled = false
    }
    // Detaching the track from the sender stops RTP flow entirely; resume reattaches the current
    // track.
    if (zeroRtpOnPause) {
      handler.replaceTrack(localId, null)
    }

    observer.emit(HiveEmitData("pause"))

  }

  suspend fun resume() {
    logger.traceLog("DyteMediaClient: HiveProducer: resume() for $id")
    if (closed) {
      logger.traceLog("DyteMediaClient: HiveProducer: resume(): Producer closed")
      return
    }

    paused = false
    if (disableTrackOnPause) {
      track.enabled = true
    }
    if (zeroRtpOnPause) {
      handler.replaceTrack(localId, track)
    }

    observer.emit(HiveEmitData("resume"))
  }

  suspend fun replaceTrack(track: MediaStreamTrack?) {
    logger.traceLog("DyteMediaClient: HiveProducer: replaceTrack() with ${track?.id}")
    if (closed) {
      // The producer will not take ownership of a track passed in after close, so it is stopped
      // here when stopTracks is set.
      if (track != null && stopTracks) {
        try {
          track.stop()
        } catch (e: Error) {
          logger.traceError("DyteMediaClient: HiveProducer: error on replaceTrack(): ${e.message}")
        }
      }
      throw IllegalStateException("Producer closed")
    } else if (track?.readyState is MediaStreamTrackState.Ended) {
      throw IllegalStateException("Track ended")
    }

    if (track == this.track) {
      logger.traceLog("DyteMediaClient: HiveProducer: replaceTrack(): Same track, ignored")
      return
    }

    // While paused with zeroRtpOnPause, the sender stays detached; resume later attaches
    // this.track, which by then is the new track.
    if (!(zeroRtpOnPause && paused)) {
      handler.replaceTrack(localId, track)
    }
    // A null track only detaches the sender; the producer keeps its current track.
    if (track == null) return

    // Stops the old track's listener before the old track is released, so its ended event can no
    // longer emit "trackended".
    trackListener?.cancel()
    _destroyTrack()
    this.track = track!!
    // The new track's enabled flag follows the paused state, so a replacement made during a pause
    // stays muted.
    if (disableTrackOnPause) {
      if (!paused) {
        this.track.enabled = true
      } else if (paused) {
        this.track.enabled = false
      }
    }
    trackListener = coroutineScope.launch {
      _handleTrack()
    }
  }

  suspend fun setMaxSpatialLayer(spatialLayer: Long) {
    if (closed) {
      throw IllegalStateException("closed")
    } else if (kind != MediaStreamTrackKind.Video) {
      throw UnsupportedOperationException("Not a Video Producer")
    }

    // The handler is called only when the layer changes: calling with 2 and then 2 again reaches
    // the handler once.
    if (maxSpatialLayer == null || spatialLayer != maxSpatialLayer) {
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

  private suspend fun _onTrackEnded() {
    logger.traceLog("DyteMediaClient: HiveProducer: Track ended event")
    observer.emit(HiveEmitData("trackended"))
  }

  private suspend fun _handleTrack() {
    // Suspends for as long as the listener job runs and emits "trackended" for each ended event of
    // the track.
    track.onEnded.collect { _onTrackEnded() }
  }

  private fun _destroyTrack() {
    try {
      // Only Error throwables from stop() are caught and logged.
      if (stopTracks) {
        track.stop()
      }
    } catch (e: Error) {
      logger.traceError("$e")
    }
  }

}
