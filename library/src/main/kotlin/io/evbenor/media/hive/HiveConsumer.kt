/*
 * Wraps one received media track, exposing its identifiers and paused state and reporting
 * lifecycle changes as HiveEmitData events on observer. Construction starts a coroutine that
 * relays the track's end events as "trackended". pause and resume toggle track.enabled and emit
 * matching events. close cancels that coroutine, stops the track unless reuseTrack was set, and
 * emits "close". getStats delegates to the handler, keyed by localId.
 */
package io.evbenor.media.hive

import io.evbenor.media.hive.handlers.HiveHandlerInterface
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
  private val options: HiveInternalConsumerOptions,
  private val coroutineScope: CoroutineScope,
  private val logger: IMediaClientLogger
  ) {
  /**
   * id and track are force-unwrapped, so construction throws NullPointerException if the options
   * leave either null.
   */
  private val _id = options.id!!
  private val _localId = options.localId
  private val _producerId = options.producerId
  private val _handler = options.handler
  private val _track = options.track!!
  /**
   * A missing reuseTrack or paused defaults to false, so by default the track is stopped on close
   * and the consumer starts unpaused.
   */
  private val _reuseTrack = options.reuseTrack ?: false
  private var _paused = options.paused ?: false
  private var _peerId = options.producingPeerId
  private val _appData = options.appData
  private val _kind  = _track.kind
  private val _ssrc = options.ssrc

  /**
   * With default arguments there is no replay and no buffer: emit suspends until every current
   * subscriber takes the event, and events emitted with no subscriber are lost.
   */
  val observer = MutableSharedFlow<HiveEmitData>();
  private var _closed = false

  private var trackListener: Job? = null

  /**
   * Collects the track's onEnded flow in the given scope until close() cancels it.
   */
  init {
    // Launched in the caller's scope, so cancelling that scope also ends the listener; the Job is
    // kept so close() can cancel it alone.
    trackListener = coroutineScope.launch {
      _handleTrack()
    }
  }

  val id: String
    get() = _id

  val peerId: String
    get() = _peerId

  val localId: String
    get() = _localId

  val producerId: String
    get() = _producerId

  val closed: Boolean
    get() = _closed

  val kind: MediaStreamTrackKind
    get() = _kind

  val track: MediaStreamTrack
    get() = _track

  val paused: Boolean
    get() = _paused

  /**
   * Reads options.paused rather than _paused, so pause() and resume() here do not change it, and
   * it is null when the options gave none.
   */
  val remotelyPaused: Boolean?
    get() = options.paused

  val appData: Map<String, Any>?
    get() = _appData

  val ssrc: Long?
    get() = _ssrc

  /**
   * A second call returns at once, without logging or emitting; the flag is set and the listener
   * cancelled before the track is stopped.
   */
  suspend fun close(reason: String) {
    if (_closed) {
      return
    }

    logger.traceLog("DyteMediaClient: HiveConsumer: close() with reason: $reason")

    _closed = true
    trackListener?.cancel()

    if (!_reuseTrack) {
      _destroyTrack()
    }

    observer.emit(HiveEmitData("close", reason))
  }

  /**
   * Throws IllegalStateException once closed; the handler looks stats up by localId, not by id.
   */
  suspend fun getStats(): List<RtcStatsReport> {
    if (_closed) {
      throw IllegalStateException("Consumer closed")
    }

    return _handler.getReceiverStats(_localId)
  }

  /**
   * There is no already-paused check, so repeated calls emit "pause" each time; after close the
   * call only logs.
   */
  suspend fun pause() {
    logger.traceLog("DyteMediaClient: HiveConsumer: pause() for $_id")

    if (_closed) {
      logger.traceLog("DyteMediaClient: HiveConsumer: pause(): Consumer closed")
      return
    }

    _paused = true
    // Disabling rather than stopping keeps the track usable, so resume() can re-enable it.
    _track.enabled = false

    observer.emit(HiveEmitData("pause"))
  }

  suspend fun resume() {
    logger.traceLog("DyteMediaClient: HiveConsumer: resume() for $_id")

    if (_closed) {
      logger.traceLog("DyteMediaClient: HiveConsumer: resume(): Consumer closed")
      return;
    }

    _paused = false
    _track.enabled = true

    observer.emit(HiveEmitData("resume"))
  }

  private suspend fun _onTrackEnded() {
    logger.traceLog("DyteMediaClient: HiveConsumer: Track ended event")

    observer.emit(HiveEmitData("trackended"))
  }

  private suspend fun _handleTrack() {
    // collect suspends for the consumer's lifetime and returns only when the flow completes or the
    // job is cancelled.
    _track.onEnded.collect {
      _onTrackEnded()
    }
  }

  /**
   * Errors from stop() are logged, not thrown, so close() still reaches its "close" event.
   */
  private fun _destroyTrack() {
    try {
      _track.stop()
    } catch (error: Exception) {
      logger.traceError(error.toString())
    }
  }
}
