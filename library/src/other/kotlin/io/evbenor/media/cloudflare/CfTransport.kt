/*
 * Runs one WebRTC transport, either send-only or receive-only, on top of a MediaUnifiedPlan
 * handler and a signaling exchange carried over two shared flows. Outgoing requests such as
 * Connect, Produce and ConsumePeer are emitted on observer, and each caller then suspends on
 * externalObserver for the matching answer event. The handler's connection-state events complete a
 * one-shot deferred that connect, produce and consume all await before doing any work. On the
 * receive side, consumer creation and incoming tracks meet through maps keyed by "streamId:kind",
 * so either one can arrive first. Producers and consumers are tracked in maps that the close
 * events of each object and close() prune.
 */
package io.evbenor.media.cloudflare

import io.evbenor.media.common.BaseTransport
import io.evbenor.media.common.DCMessageChunked
import io.evbenor.media.common.MediaGenericHandlerResult
import io.evbenor.media.common.MediaHandlerInterface
import io.evbenor.media.common.MediaHandlerRunOptions
import io.evbenor.media.common.MediaHandlerSendOptions
import io.evbenor.media.common.MediaHandlerSendResult
import io.evbenor.media.common.MediaInternalProducerOptions
import io.evbenor.media.common.MediaProducerOptions
import io.evbenor.media.common.MediaUnifiedPlan
import io.evbenor.media.common.SfuMediaConnectionState
import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents
import io.evbenor.media.handlers.sdp.RtcpFb
import io.evbenor.media.hive.ConsumerTrackEvent
import io.evbenor.media.hive.HiveConsumerCreationTaskException
import io.evbenor.media.hive.HiveConsumerCreationTaskOptions
import io.evbenor.media.hive.MediaInternalTransportOptions
import io.evbenor.media.hive.PeerProducerMeta
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.sdp.SDPUtils
import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.OfferAnswerOptions
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.TrackEvent
import io.evbenor.webrtc.onEnded
import io.evbenor.webrtc.readyState

import java.util.Locale

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CfTransport(
  val options: MediaInternalTransportOptions,
  private val coroutineScope: CoroutineScope,
  private val logger: IMediaClientLogger,
  ) :
  BaseTransport(options, coroutineScope, logger) {

  private val _id: String? = options.id

  /** Direction of the transport. */
  private val _direction = options.direction

  /** Media handler managing the peer connection. */
  internal var _handler =
    MediaUnifiedPlan(
      coroutineScope,
      logger
    )

  /** Connection state of the transport channel. */
  internal var _connectionState: SfuMediaConnectionState =
    SfuMediaConnectionState.New

  /**
   * A map of producers mapped to producer IDs.
   *
   * Not used on receive transports.
   */
  private var _producers = mutableMapOf<String, CfProducer>()

  /**
   * A map of consumers mapped to consumer IDs.
   *
   * Not used on produce transports.
   */
  internal var _consumers =
    mutableMapOf<String, CfConsumer>()

  /** Transport connected boolean. */
  internal var _connected = false

  /**
   * Completed only once, by the first Connected (true) or Failed (false) state; later state
   * changes leave its awaited value as it is.
   */
  internal val _transportConnection: CompletableDeferred<Boolean> = CompletableDeferred()

  /**
   * Reading serverId before setServerId has been called throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var _serverId: String

  /**
   * Outbound events: signaling requests produced here, plus every event forwarded from the
   * handler.
   */
  val observer: MutableSharedFlow<SfuMediaEmitData> = MutableSharedFlow()

  /**
   * Inbound events: answers that connect, produceInternal and consume wait on with first(), so a
   * reply must be emitted after the waiting call has subscribed.
   */
  val externalObserver: MutableSharedFlow<SfuMediaEmitData> = MutableSharedFlow()

  /**
   * Handlers to run when the track for a key is received in [_onTrack]
   */
  private var _consumerTrackEvents = mutableMapOf<String, suspend (ConsumerTrackEvent) -> Unit>()

  /**
   * Track events keyed by track id, filled by _onTrack and emptied when the track ends or the
   * transport closes.
   */
  private val _consumerTrackPool = mutableMapOf<String, ConsumerTrackEvent>()

  /**
   * Track events that arrived before any consumer asked for their "streamId:kind" key, held until
   * _consumerCreationTask picks them up.
   */
  private var _unknownTracksMap = mutableMapOf<String, TrackEvent>()

  /** Custom application data. */
  private val _appData = options.appData ?: emptyMap()

  internal var dataChannelCache = mutableMapOf<String, MutableMap<Int, DCMessageChunked>>()

  /** Map of data channels. */
  internal var _dataChannels = mutableMapOf<String, DataChannel>()

  /**
   * Send transport closed boolean.
   *
   * Turned true when [close] is called.
   */
  internal var _closed = false

  internal var consumerCounter: Int = 0

  /**
   * Serializes produce so that each Produce request is paired with the next ProduceAnswer and not
   * with the answer to another call.
   */
  private val producerMutex: Mutex = Mutex()
  /**
   * Serializes consume for the same reason, pairing each ConsumePeer request with the answer that
   * follows it.
   */
  private val consumerMutex: Mutex = Mutex()

  val id: String? get() = _id

  val serverId: String get() = _serverId

  val connected: Boolean get() = _connected

  val isConnected: CompletableDeferred<Boolean> get() = _transportConnection

  val closed: Boolean get() = _closed

  val direction: RtpTransceiverDirection get() = _direction

  val handler: MediaUnifiedPlan get() = _handler

  val connectionState: SfuMediaConnectionState get() = _connectionState

  val appData: Map<String, Any> get() = _appData

  fun setServerId(id: String) {
    _serverId = id
  }

  val dataChannels: Map<String, DataChannel> get() = _dataChannels

  fun getDataChannel(label: String) = _dataChannels[label]

  suspend fun init() {

    // Registers _onTrack as the handler's track callback, which is how incoming remote tracks
    // reach the consumer maps.
    _handler.init(
      MediaHandlerRunOptions(
        direction = options.direction,
        iceServers = options.iceServers,
        iceTransportPolicy = options.iceTransportPolicy,
        additionalSettings = options.additionalSettings,
        proprietaryConstraints = options.proprietaryConstraints,
        callback = this::_onTrack
      )

    )

    // Track the connection state reported by the handler
    coroutineScope.launch {
      // Because a CompletableDeferred completes only once, the sequence Connected then Failed
      // leaves isConnected at true while _connected turns false.
      _handler.observer.collect {
        val event = it.event
        if (event is SfuMediaEvents.ConnectionStateChange) {
          _connectionState = event.state
          if (event.state == SfuMediaConnectionState.Connected) {
            _connected = true
            _transportConnection.complete(true)
          } else if (event.state == SfuMediaConnectionState.Failed) {
            _connected = false
            _transportConnection.complete(false)
          }
        }
      }
    }

    // Forward handler events to the transport observer
    coroutineScope.launch {
      // A second, independent collector; each collector of the handler's flow receives every
      // event, so the state tracking above does not consume events away from this forwarding.
      _handler.observer.collect {
        observer.emit(it)
      }
    }

  }

  /** Close the transport. */
  suspend fun close() {
    // Makes close idempotent; a second call returns before emitting another Close event.
    if (_closed) return
    logger.traceLog("DyteMediaClient: CfTransport: close()")
    _connected = false
    _closed = true
    // The handler is closed before producers and consumers, and each of them is then closed over a
    // copy of its map, so the loop stays valid if a close removes entries from the map.
    _handler.close()

    // First close all Producers.
      for (producer in _producers.values.toList()) {
        producer.close("transport closed")
      }

    // Clear Producers map.
    _producers.clear()

    // Then close all Consumers.
      for (consumer in _consumers.values.toList()) {
        consumer.close("transport closed")
      }

    // Clear Consumers map.
    _consumers.clear()

    _consumerTrackPool.clear()

    _consumerTrackEvents.clear()

    // Emitted last, after all maps are cleared, so listeners see an empty transport.
    observer.emit(
      SfuMediaEmitData(
        SfuMediaEvents.Close("transport closed")
      )
    )
  }

  /** Get transport stats. */
  suspend fun getStats(): RtcStatsReport {
    if (_closed) {
      throw IllegalStateException("closed")
    }
    return _handler.getTransportStats()
  }


  suspend fun connect() {
    logger.traceLog("DyteMediaClient: Connecting hive transport: ${this.id}")
    try {
      // The handler supplies a local offer and a callback; the callback applies the remote answer
      // that arrives later through externalObserver.
      val connectResult = handler.connect()
      observer.emit(
        SfuMediaEmitData(
          SfuMediaEvents.Connect(connectResult.offerSdp)
        )
      )
      val answerData = externalObserver.first {
        it.event is SfuMediaEvents.ConnectAnswer
      }
      val event = answerData.event as SfuMediaEvents.ConnectAnswer
      connectResult.callback(event.sdp)
      // Suspends until the first Connected or Failed state; a Failed state turns into an Error
      // here.
      if (!isConnected.await()) {
        throw Error("Ice Connection Failed")
      }
    } catch (error: Error) {
      logger.traceLog("DyteMediaClient: CfTransport: Failed to connect - $error" )
      throw error
    }
  }

  suspend fun restartIce() : MediaGenericHandlerResult {
    logger.traceLog("DyteMediaClient: CfTransport: restartIce()")
    if(_closed) throw IllegalStateException("closed")
    return handler.restartIce()
  }

  suspend fun updateIceServers(iceServers: List<IceServer>) {
    logger.traceLog("DyteMediaClient: CfTransport: updateIceServers()")
    if(_closed) throw IllegalStateException("closed")
    return handler.updateIceServers(iceServers)
  }

  internal suspend fun _handleProducer(producer: CfProducer) {
    // Suspends for as long as the producer's flow keeps running, dropping the producer from the
    // map when it reports Close.
    producer.observer.collect {
      if (it.event is SfuMediaEvents.Close) {
        _producers.remove(producer.id)
      }
    }
  }

  suspend fun produce(options: MediaProducerOptions) = producerMutex.withLock {
    return@withLock produceInternal(options)
  }

  suspend fun produceInternal(options: MediaProducerOptions) : CfProducer {

    // The checks run in a fixed order: a missing track, a transport that is not sending, an ended
    // track, and finally a connection wait that may suspend.
    val track = options.track ?: throw Error("TypeError: Missing Track")

    if (direction != RtpTransceiverDirection.SendOnly) {
      throw UnsupportedOperationException("Not a sending transport")
    }

    if (track.readyState is MediaStreamTrackState.Ended) {
      throw IllegalStateException("Track ended")
    }


    if (!isConnected.await()) {
      throw Error("Transport not connected")
    }

    val encodings = options.encodings ?: emptyList()

    // A missing or non-Boolean "screenShare" entry in appData counts as false.
    var screenShare = options.appData?.get("screenShare") as? Boolean?
    if (screenShare == null) {
      screenShare = false
    }

    val label = options.stream
    val sendResult : MediaHandlerSendResult = handler.send(
      MediaHandlerSendOptions(
        track = track,
        screenShare = screenShare,
        encodings = encodings,
        stream = label,
      )
    )

    observer.emit(
      SfuMediaEmitData(
        SfuMediaEvents.Produce(
          mapOf(
            "offer" to sendResult.offerSdp,
            "kind" to track.kind,
            "paused" to (options.disableTrackOnPause == true && !track.enabled),
            "appData" to options.appData,
          )
        )
      )
    )

    // The ProduceAnswer map must hold a SessionDescription under "answer" and a String under
    // "producerId", or the casts below throw ClassCastException.
    val produceResp = externalObserver.first {
      it.event is SfuMediaEvents.ProduceAnswer
    }

    val produceResp1 = produceResp.event as SfuMediaEvents.ProduceAnswer

    val answer = produceResp1.map["answer"] as SessionDescription
    val producerId = produceResp1.map["producerId"] as String

    // Applying the answer through the send callback yields the local id that the producer keeps
    // next to the server-side producerId.
    val localId = sendResult.callback(answer) as String

    // Defaults when options leave them null: stopTracks true, disableTrackOnPause true,
    // zeroRtpOnPause false, empty appData.
    val stopTracks = options.stopTracks ?: true
    val disableTrackOnPause = options.disableTrackOnPause ?: true
    val zeroRtpOnPause = options.zeroRtpOnPause ?: false
    val appData = options.appData ?: emptyMap()
    val handler = handler as MediaHandlerInterface

    val producer =
      CfProducer(
        MediaInternalProducerOptions(
          id = producerId,
          localId = localId,
          track = track,
          stopTrack = stopTracks,
          disableTrackOnPause = disableTrackOnPause,
          zeroRtpOnPause = zeroRtpOnPause,
          handler, appData
        ),
        coroutineScope,
        logger
      )
    logger.traceLog("DyteMediaClient: CfTransport: ${producer.kind} producer created ${producer.id}")
    _producers[producerId] = producer

    // Watched in its own coroutine, because _handleProducer suspends until the producer's flow
    // ends.
    coroutineScope.launch {
      _handleProducer(producer)
    }

    observer.emit(
      SfuMediaEmitData(
        SfuMediaEvents.NewProducer(
          producer
        )
      )
    )

    return producer
  }

  suspend fun consume(producers: List<PeerProducerMeta>) : List<CompletableDeferred<CfConsumer>> = consumerMutex.withLock {

    logger.traceLog("DyteMediaClient: CfTransport: consume() with producers = $producers")
    if (_closed) throw IllegalStateException("closed")

    if (_direction != RtpTransceiverDirection.RecvOnly) throw UnsupportedOperationException("Not a receiving transport")

    if (!isConnected.await()) throw IllegalStateException("Transport not connected")

    val consumersMap = mutableMapOf<String, CfConsumerStateObject>()
    val deferredResults = mutableListOf<CompletableDeferred<CfConsumer>>()
    val producingPeerIdToProducerMap = mutableMapOf<String, List<PeerProducerMeta>>()

    // Each producer meta sends one ConsumePeer request and waits for one reply, so two metas from
    // the same peer produce two requests; producers are also grouped by producing peer id for the
    // lookup further down.
    producers.forEach { p ->
      val currentProducers = producingPeerIdToProducerMap[p.producingPeerId] ?: emptyList()
      producingPeerIdToProducerMap[p.producingPeerId] = currentProducers.plus(p)

      observer.emit(
        SfuMediaEmitData(
          SfuMediaEvents.ConsumePeer(
            p.producingPeerId
          )
        )
      )

      // The reply must be the next event on externalObserver; if it is of any other type,
      // takeWhile ends the flow and first() throws NoSuchElementException.
      val consumerEvent = externalObserver.takeWhile {
        it.event is SfuMediaEvents.CfConsumePeerAnswer
      }.first()

      val consumer = consumerEvent.event as SfuMediaEvents.CfConsumePeerAnswer
      consumersMap.putAll(consumer.value)
    }

    // Each key of the merged answer map is looked up among the producing peer ids collected above,
    // and every match starts one consumer creation task.
    consumersMap.entries.forEach { (producerId, entry) ->
      val producer = producingPeerIdToProducerMap[producerId]
      if(producer != null) {

        val consumerId = entry.consumerId
        val trackId = entry.trackId
        val streamId = entry.streamId
        val kind = entry.kind
        val producingPeerId = entry.producingPeerId
        val paused = entry.paused
        val screenShare = entry.screenShare

        val transportId = entry.producingTransportId
        val trackMeta: Map<String, Any> = mutableMapOf("screenShare" to entry.screenShare)

        val mimeType = entry.mimeType

        val obj = HiveConsumerCreationTaskOptions(consumerId, trackId, streamId, screenShare, paused, kind, producerId, producingPeerId, transportId, trackMeta, mimeType)

        deferredResults.add(
          _consumerCreationTask(obj, entry.sessionDescription)
        )

      } else {
        logger.traceError("unknown entry in create consumer response, producerId: $producerId")
        // A key with no matching peer logs an error and makes consume return an empty list in
        // place of the deferreds built so far.
        return mutableListOf()
      }
    }

    return deferredResults
  }

  internal fun _handleConsumer(consumer: CfConsumer, scope: CoroutineScope) {
    // onEach removes the consumer for each leading Close or ConsumerClose event, and collection
    // stops at the first event of any other type.
    consumer.observer.takeWhile {
      it.event is SfuMediaEvents.Close || it.event is SfuMediaEvents.ConsumerClose
    }.onEach {
      _consumers.remove(consumer.id)
      // Also drops the consumer's transceiver from the handler's map, looked up by its local id.
      _handler.mapMidTransceiver.remove(consumer.localId)
    }.launchIn(scope)
  }

  private suspend fun _consumerCreationTask(options: HiveConsumerCreationTaskOptions, sessionDescription: SessionDescription) : CompletableDeferred<CfConsumer> {
    // The same "streamId:kind" key that _onTrack builds from the incoming stream, so the two sides
    // can find each other.
    val key = "${options.streamId}:${options.kind}"

    val exception = HiveConsumerCreationTaskException(options)

    val deferredConsumer: CompletableDeferred<CfConsumer> = CompletableDeferred()

    // Fail the consumer creation if no track arrives in time
    val timeoutTimer1 = coroutineScope.launch {
      delay(5000)
      if (isActive) {
        _consumerTrackEvents.remove(key)
        exception.timedOut = true
        deferredConsumer.completeExceptionally(exception)
      }
    }

    // Cancels the timeout before building the consumer; if construction throws, the same exception
    // object completes the deferred with timedOut still false.
    val consumeHandler: suspend (ConsumerTrackEvent) -> Unit = { trackEvent ->
      timeoutTimer1.cancel()
      try {
        val consumer = CfConsumer(
          options,
          trackEvent,
          sessionDescription,
          _handler,
          coroutineScope,
          logger
        )
        _consumers[consumer.id] = consumer
        _handleConsumer(consumer, coroutineScope)
        deferredConsumer.complete(consumer)
      } catch (e: Exception) {
        logger.traceError("DyteMediaClient: CfTransport: Failed to create consumer - $e")
        deferredConsumer.completeExceptionally(exception)
      }
    }

    // Three paths: a pooled event found under the consumer id, a track already parked under the
    // key, or registering the handler for _onTrack to call later. A pooled event without a track
    // or transceiver does nothing, so the deferred fails when the timeout fires.
    val reuseTrack = _consumerTrackPool[options.consumerId]
    if(reuseTrack != null) {
      if(reuseTrack.track != null && reuseTrack.transceiver != null) {
        consumeHandler(reuseTrack)
      }
    } else {
      val trackEvent = _unknownTracksMap[key]
      if (trackEvent != null) {
        _unknownTracksMap.remove(key)
        val event = ConsumerTrackEvent(
          trackEvent.mid,
          trackEvent.receiver,
          trackEvent.track,
          trackEvent.transceiver
        )
        consumeHandler(event)
      } else {
        _consumerTrackEvents[key] = consumeHandler
      }
    }

    return deferredConsumer
  }

  internal fun getConsumerSsrc(track: MediaStreamTrack?) : Long? {
    var result : Long? = null
    // Requires a remote description; the !! throws NullPointerException if none has been set yet.
    val parsedSdp = SDPUtils.parse(_handler.pc.remoteDescription?.sdp!!)

    parsedSdp.media.forEach { media ->
      val type = media.type == track?.kind.toString().lowercase(Locale.ROOT)
      if (type) {
        media.ssrcs?.forEach { ssrc ->
          val values = ssrc.value.split(" ")
          // Each ssrc value is split on spaces and matched against the track id; if several
          // entries match, the last one is returned, and null means none matched.
          if (values.contains(track?.id)) {
            result = ssrc.id
          }
        }
      }
    }
    return result

  }

  internal suspend fun _onTrack(event: TrackEvent) {

    // Only the first stream of the event is used, and the event must carry at least one stream.
    val id = event.streams[0].id
    val kind = event.track?.kind
    val key = "${id}:${kind}"

    val trackId = event.track?.id

    // When the track ends, its pooled entry and any parked event under its key are removed, so a
    // later consumer creation cannot pick up a dead track.
    event.track?.onEnded?.onEach {
      trackId?.let { id ->
        _consumerTrackPool.remove(id)
      }
      _unknownTracksMap.remove(key)
    }?.launchIn(coroutineScope)

    val consumerTrackEvent =
      ConsumerTrackEvent(
        event.mid,
        event.receiver,
        event.track,
        event.transceiver
      )

    // The track must not be null here; the !! throws NullPointerException otherwise.
    _consumerTrackPool[trackId!!] = consumerTrackEvent

    // The handler runs before its entry is removed, and a missing handler parks the event so that
    // _consumerCreationTask can claim it later under the same key.
    val eventHandler = _consumerTrackEvents[key]
    if (eventHandler != null) {
      eventHandler(consumerTrackEvent)
      _consumerTrackEvents.remove(key)
    } else {
      logger.traceWarning("DyteMediaClient: CfTransport: Track event handler not found for key = $key")
      _unknownTracksMap[key] = event
    }

  }

  private suspend fun setRemoteDescription(sdp: SessionDescription) {
    handler.pc.setRemoteDescription(sdp)
  }

  private suspend fun setLocalDescription(sdp: SessionDescription) {
    handler.pc.setLocalDescription(sdp)
  }

  suspend fun setRemoteOffer(offer: SessionDescription): SessionDescription {
    // Set remote offer
    setRemoteDescription(offer)

    // The answer is created only after the remote offer has been applied to the peer connection.
    val ans = handler.pc.createAnswer(
      OfferAnswerOptions()
    )

    // set mandatory opus nack
    val parsedSDP = SDPUtils.parse(ans.sdp)
    // Each audio section with a non-null feedback list has it replaced by an empty one, so in
    // every audio section hasNack is false and the section ends up with exactly one nack entry; a
    // payloads value of "111" gives RtcpFb(111, "nack").
    val newMedia = parsedSDP.media.map { it ->
      if(it.type == "audio") {
        val updatedMediaObject = it
        if(it.rtcpFb != null) {
          updatedMediaObject.rtcpFb = mutableListOf()
        }

        val hasNack = updatedMediaObject.rtcpFb?.any { rtcp ->
          rtcp.type == "nack"
        } ?: false
        val opusRtcpFb = RtcpFb(updatedMediaObject.payloads!!.toInt(10), "nack")

        /**
         * Hack for Opus Nack
         */
        if(!hasNack) {
          if(updatedMediaObject.rtcpFb == null) {
            updatedMediaObject.rtcpFb = mutableListOf(opusRtcpFb)
          } else {
            updatedMediaObject.rtcpFb!!.add(opusRtcpFb)
          }
        }

        it
      } else  it
    }.toMutableList()

    parsedSDP.media = newMedia

    val updatedAnswer = SessionDescription(
      ans.type,
      SDPUtils.write(parsedSDP)
    )

    // Set local answer
    setLocalDescription(updatedAnswer)

    // Returns the edited answer that was set locally, so the caller sends the same SDP the peer
    // connection applied.
    return updatedAnswer
  }

}
