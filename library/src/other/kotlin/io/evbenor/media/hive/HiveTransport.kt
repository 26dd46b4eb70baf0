/*
 * Drives one WebRTC transport for hive media, either sending or receiving, on top of a
 * MediaUnifiedPlan handler. Signalling runs through two shared flows: requests such as Connect and
 * Produce go out on observer, and the matching answers come back on externalObserver. Consumer
 * answers arrive on consumerChannel after a create_consumer request is sent over the "events" data
 * channel. Consumers are built by pairing each server answer with an incoming track under a
 * "streamId:kind" key; whichever arrives first waits in a map for the other. init runs first, and
 * produce and consume suspend until the connection deferred is completed.
 */
package io.evbenor.media.hive

import io.evbenor.media.common.BaseTransport
import io.evbenor.media.common.Bolt
import io.evbenor.media.common.BoltSendType
import io.evbenor.media.common.DCMessage
import io.evbenor.media.common.DCMessageChunked
import io.evbenor.media.common.MediaGenericHandlerResult
import io.evbenor.media.common.MediaHandlerRunOptions
import io.evbenor.media.common.MediaHandlerSendOptions
import io.evbenor.media.common.MediaInternalProducerOptions
import io.evbenor.media.common.MediaProducerOptions
import io.evbenor.media.common.MediaUnifiedPlan
import io.evbenor.media.common.SfuMediaConnectionState
import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents
import io.evbenor.media.handlers.sdp.RtcpFb
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.UUIDUtils
import io.evbenor.media.utils.sdp.SDPUtils
import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.OfferAnswerOptions
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.TrackEvent
import io.evbenor.webrtc.onEnded
import io.evbenor.webrtc.readyState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.receiveAsFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Matches the literal reason that close() passes to each producer and consumer.
 */
const val REASON_TRANSPORT_CLOSED = "transport closed"

const val REASON_DISCONNECTION_CLEANUP = "disconnection cleanup"

class HiveTransport(
  val options: MediaInternalTransportOptions,
  private val coroutineScope: CoroutineScope,
  private val logger: IMediaClientLogger
) : BaseTransport(
  options, coroutineScope, logger
) {


  /**
   * Transport id.
   */
  private val _id: String? = options.id

  /**
   * Server Transport ID
   */
  private lateinit var _serverId: String

  /**
   * Whether the Transport is closed.
   */
  internal var _closed = false

  /**
   * Direction.
   */
  private val _direction: RtpTransceiverDirection = options.direction

  /**
   * Internal handler.
   */
  internal var _handler: MediaUnifiedPlan = MediaUnifiedPlan(coroutineScope, logger)

  /**
   * Transport connection state
   */
  internal var _connectionState = SfuMediaConnectionState.New

  /**
   * Producers.
   */
  private var _producers: MutableMap<String, HiveProducer> = mutableMapOf()

  /**
   * Consumers.
   */
  internal var _consumers: MutableMap<String, HiveConsumer> = mutableMapOf()

  /**
   * Has the hive transport connected?
   */
  internal var _connected = false

  /**
   * Deferred to track transport connection
   */
  internal val _transportConnection: CompletableDeferred<Boolean> = CompletableDeferred()

  /**
   * Executes code in a serial manner
   */
  @OptIn(ExperimentalCoroutinesApi::class)
  val limitedDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

  /**
   * Coroutine scope for limited, serial operations to be performed here.
   */
  val limitedScope: CoroutineScope = CoroutineScope(limitedDispatcher)


  /**
   * Observer for events that need to be handled locally
   */
  val observer = MutableSharedFlow<SfuMediaEmitData>()

  /**
   * External observer for relaying events from ws
   */
  val externalObserver = MutableSharedFlow<SfuMediaEmitData>()

  /**
   * Channel for consumer events
   */
  val consumerChannel = Channel<SfuMediaEmitData>(-2)

  /**
   * Consumer track event handler
   */
  private var consumerTrackEvents: MutableMap<String, suspend (ConsumerTrackEvent) -> Unit> =
    mutableMapOf()

  /**
   * Map of all consumer tracks
   */
  private val consumerTrackPool: MutableMap<String, ConsumerTrackEvent> = mutableMapOf()

  /**
   * Unknown consumer tracks
   */
  private var unknownTracksMap: MutableMap<String, TrackEvent> = mutableMapOf()

  /**
   * App custom data.
   */
  private val _appData = options.appData ?: mapOf()

  internal var dataChannelCache: MutableMap<String, MutableMap<Int, DCMessageChunked>> = mutableMapOf()


  /**
   * Hive Datachannels
   */
  internal var _dataChannels: MutableMap<String, DataChannel> = mutableMapOf()

  internal var consumerCounter = 0


  /**
   * Serializes produce calls, because ProduceAnswer events are matched only by type; without it,
   * two overlapping calls could each take the other's answer.
   */
  private val producerMutex = Mutex()

  /**
   * Serializes consume calls, so each call takes the single consumerChannel answer that follows
   * its own create_consumer request.
   */
  private val consumerMutex = Mutex()


  val id: String? get() = _id

  val serverId: String
    get() = _serverId

  /**
   * Must be called before serverId is read; reading the lateinit property first throws
   * UninitializedPropertyAccessException.
   */
  fun setServerId(id: String) {
    _serverId = id
  }

  val connected get() = _connected

  /**
   * Exposes the connection deferred itself, not a boolean. Await it to suspend until the outcome
   * is known; connected, by contrast, is a plain flag.
   */
  val isConnected get() = _transportConnection

  val closed get() = _closed

  val direction get() = _direction

  val handler get() = _handler

  val connectionState get() = _connectionState

  val appData get() = _appData

  val dataChannels: Map<String, DataChannel> get() = _dataChannels

  fun getDataChannel(label: String): DataChannel? = _dataChannels[label]

  /**
   * The handler receives _onTrack as its track callback, so every remote track the handler reports
   * goes through the stream/kind matching below.
   */
  override suspend fun init() {
    _handler.init(
      MediaHandlerRunOptions(
        direction = options.direction,
        iceServers = options.iceServers,
        iceTransportPolicy = options.iceTransportPolicy,
        additionalSettings = options.additionalSettings,
        proprietaryConstraints = options.proprietaryConstraints,
        cb = ::_onTrack
      )
    )

    // Both loops start only after the handler has been initialised, and each receives this
    // transport. They run in the outer scope, not in limitedScope.
    coroutineScope.launch {
      initLoop3(this@HiveTransport)
    }

    coroutineScope.launch {
      initLoop4(this@HiveTransport)
    }
  }

  /**
   * Closes the HiveTransport.
   */
  override suspend fun close() {
    // Repeat calls return at once, so producers and consumers are closed only once.
    if (_closed) return

    logger.traceLog("DyteMediaClient: HiveTransport: close()")

    _connected = false

    // Set before any child is closed, so a re-entrant call during the suspending closes returns
    // early, and the closed guards in restartIce, updateIceServers, getStats and consume throw.
    _closed = true

    // Close the handler
    _handler.close()

    // Close all Producers
    for (producer in _producers.values.toMutableList()) {
      // Iterates a copy of the values, because Close events from these producers make
      // _handleProducer remove entries from _producers.
      producer.close("transport closed")
    }

    _producers.clear()

    // Close all Consumers
    for (consumer in _consumers.values.toMutableList()) {
      // Iterates a copy for the same reason: each consumer's Close removes it from _consumers
      // through _handleConsumer.
      consumer.close("transport closed")
    }

    _consumers.clear()

    consumerTrackPool.clear()

    // Dropping the pending track handlers leaves their deferreds to be failed by their own
    // five-second timers.
    consumerTrackEvents.clear()

    // Emit observer event
    observer.emit(SfuMediaEmitData(event = SfuMediaEvents.Close()))
  }

  /**
   * Save producer and wait for its closure
   */
  private suspend fun _handleProducer(
    producer: HiveProducer
  ) {
    // Suspends for as long as the producer's observer keeps emitting, which is why produceInternal
    // launches it in its own coroutine. Each Close removes the entry stored under producer.id.
    producer.observer.collect { data ->
      when (data.event) {
        is SfuMediaEvents.Close -> {
          _producers.remove(producer.id)
        }

        else -> Unit
      }
    }
  }

  /**
   * Performs transport specific connection logic
   */
  override suspend fun connect() {

    logger.traceLog("DyteMediaClient: Connecting hive transport: ${this}.id")

    try {
      // The handler yields a local offer and a callback that takes the remote answer; the offer
      // goes out as a Connect event on observer.
      val connectResult = _handler.connect()

      observer.emit(
        SfuMediaEmitData(
          event = SfuMediaEvents.Connect(sdp = connectResult.offerSdp)
        )
      )

      // The shared flows have no replay, so a ConnectAnswer emitted before this first() subscribes
      // is missed. The first ConnectAnswer that arrives ends the wait.
      val answer = externalObserver.first { it.event is SfuMediaEvents.ConnectAnswer }
      val data = answer.event as SfuMediaEvents.ConnectAnswer
      connectResult.callback(data.sdp)

      // Suspends until the connection deferred is completed; a false value becomes an Error.
      if (!isConnected.await()) {
        throw Error("Ice Connection Failed")
      }

    } catch (error: Error) {
      // Only Error subclasses are caught and logged here; other exceptions propagate without this
      // log line.
      logger.traceLog("DyteMediaClient: HiveTransport: Failed to connect - $error")
      throw error
    }
  }

  /**
   * Restart ICE connection.
   */
  override suspend fun restartIce(): MediaGenericHandlerResult {
    logger.traceLog("DyteMediaClient: HiveTransport: restartIce()")

    if (_closed) {
      throw IllegalStateException("closed")
    }

    return _handler.restartIce()
  }

  /**
   * Update ICE servers.
   */
  override suspend fun updateIceServers(iceServers: List<IceServer>) {
    logger.traceLog("DyteMediaClient: HiveTransport: updateIceServers()")

    if (_closed) {
      throw IllegalStateException("closed")
    }

    _handler.updateIceServers(iceServers)
  }

  /**
   * Returns the statistics
   */
  override suspend fun getStats(): RtcStatsReport {
    if (_closed) {
      throw IllegalStateException("closed")
    }

    return _handler.getTransportStats()
  }

  /**
   * Holds producerMutex for the whole exchange, from send through the ProduceAnswer wait to
   * registration.
   */
  suspend fun produce(options: MediaProducerOptions): HiveProducer {
    return producerMutex.withLock {
      produceInternal(options)
    }
  }

  suspend fun produceInternal(
    options: MediaProducerOptions
  ): HiveProducer {
    // Checks run in this order: missing track, wrong direction, ended track, then a suspending
    // wait on the connection deferred. A transport that is not yet connected therefore blocks here
    // before any SDP work starts.
    val track = options.track ?: throw Error("TypeError: Missing Track")

    if (_direction != RtpTransceiverDirection.SendOnly) {
      throw UnsupportedOperationException("Not a sending transport")
    }

    if (track.readyState is MediaStreamTrackState.Ended) {
      throw IllegalStateException("Track ended")
    }

    if (!_transportConnection.await()) {
      throw Error("Transport not connected")
    }

    // isScreenShare is true only when appData holds a Boolean true under "screenShare"; a missing
    // key or a non-Boolean value gives false.
    val handlerSendResult = _handler.send(
      MediaHandlerSendOptions(
        track = track,
        stream = options.stream,
        isScreenShare = options.appData?.get("screenShare") as? Boolean ?: false,
        encodings = options.encodings ?: listOf(),
        codecOptions = options.codecOptions
      )
    )

    // "paused" is true only when disableTrackOnPause is explicitly true and the track is currently
    // disabled; a null disableTrackOnPause counts as false here.
    observer.emit(
      SfuMediaEmitData(
        event = SfuMediaEvents.Produce(
          value = mapOf(
            "offer" to handlerSendResult.offerSdp,
            "kind" to track.kind,
            "paused" to (options.disableTrackOnPause == true && !track.enabled),
            "appData" to options.appData,
            "codecOptions" to options.codecOptions
          )
        )
      )
    )

    // Wait for the produce answer relayed from the server.
    val producerChannel = externalObserver.first { it.event is SfuMediaEvents.ProduceAnswer }.let {
      (it.event as SfuMediaEvents.ProduceAnswer).let { event ->
        (event.map["answer"] as SessionDescription) to event.map["producerId"] as String
      }
    }

    // The answer map must hold a SessionDescription under "answer" and a String under
    // "producerId", or the casts above throw ClassCastException. producerId is the server's id and
    // becomes the key in _producers.
    val (sessionDescription, producerId) = producerChannel

    // Applying the answer yields the local id of the new sender, which is cast to String and kept
    // on the producer beside the server id.
    val localId = handlerSendResult.callback(sessionDescription) as String

    // Options left unset default to stopTracks true, disableTrackOnPause true and zeroRtpOnPause
    // false.
    val producer = HiveProducer(
      MediaInternalProducerOptions(
        id = producerId,
        localId = localId,
        track = track,
        stopTracks = options.stopTracks ?: true,
        disableTrackOnPause = options.disableTrackOnPause ?: true,
        zeroRtpOnPause = options.zeroRtpOnPause ?: false,
        handler = handler,
        appData = options.appData ?: mapOf()
      ),
      coroutineScope = coroutineScope,
      logger = logger
    )

    logger.traceLog("DyteMediaClient: HiveTransport: ${producer.kind} producer created ${producer.id}")

    // Stored before the Close watcher starts and before NewProducer is emitted, so listeners can
    // already look the producer up by its server id.
    _producers[producerId] = producer

    coroutineScope.launch {
      _handleProducer(producer)
    }

    observer.emit(SfuMediaEmitData(event = SfuMediaEvents.NewProducer(producer = producer)))

    return producer
  }

  /**
   * Consume Peers
   */
  suspend fun consume(producers: List<PeerProducerMeta>): List<CompletableDeferred<HiveConsumer>> {
    // The whole request/response exchange holds consumerMutex; the checks for closed, direction
    // and connection all run before any message is sent.
    consumerMutex.withLock {

      logger.traceLog("DyteMediaClient: HiveTransport: consume() with producers = $producers")
      if (_closed) {
        throw IllegalStateException("closed")
      }

      if (_direction != RtpTransceiverDirection.RecvOnly) {
        throw UnsupportedOperationException("Not a receiving transport")
      }

      // Suspends until the connection deferred completes; a false value throws.
      if (!_transportConnection.await()) {
        throw IllegalStateException("Transport not connected")
      }

      val consumerCreationTasks = mutableListOf<CompletableDeferred<HiveConsumer>>()

      // Indexes the request by producerId; if two entries share an id, the later one wins.
      val consumerProducerMeta = producers.associateBy { it.producerId }

      val consumerStateObjects = mutableMapOf<String, HiveConsumerStateObject>()

      // Without a sent request no answer arrives on consumerChannel.
      if (!createConsumersOverDataChannel(producers)) {
        throw IllegalStateException("create_consumer request not sent")
      }

      // Takes the next item from consumerChannel and casts it; any other event type throws
      // ClassCastException.
      val response = consumerChannel
        .receiveAsFlow().first().event as SfuMediaEvents.HiveConsumePeerAnswer

      logger.traceLog("DyteMediaClient: HiveTransport: Consumers created over DC $response")

      // Response entries whose producerId was not in the request are dropped. The kind "video"
      // maps to Video and any other string to Audio. Because the map is keyed by producerId, two
      // entries for one producer keep only the last.
      response.value.forEach { (consumerId, entry) ->
        consumerProducerMeta[entry.producerId]?.let { peerProducerMeta ->
          consumerStateObjects[entry.producerId] = HiveConsumerStateObject(
            consumerId,
            entry.trackId,
            entry.streamId,
            peerProducerMeta.screenShare,
            peerProducerMeta.paused,
            if (peerProducerMeta.kind == "video") MediaStreamTrackKind.Video else MediaStreamTrackKind.Audio,
            peerProducerMeta.producingTransportId,
            peerProducerMeta.producingPeerId,
            peerProducerMeta.mimeType
          )
        }
      }
      
      // Creates one deferred per kept entry; each completes when its track is matched or fails
      // after five seconds.
      consumerStateObjects.forEach { (producerId, consumerEntry) ->

        consumerProducerMeta[producerId]?.let { producer ->
          consumerCreationTasks.add(
            _consumerCreationTask(
              HiveConsumerCreationTaskOptions(
                consumerId = consumerEntry.consumerId,
                trackId = consumerEntry.trackId,
                streamId = consumerEntry.streamId,
                screenShare = consumerEntry.screenShare,
                paused = consumerEntry.paused,
                kind = consumerEntry.kind,
                producerId = producerId,
                producingPeerId = producer.producingPeerId,
                producingTransportId =
                consumerEntry.producingTransportId,
                appData = mutableMapOf("screenShare" to consumerEntry.screenShare),
                mimeType = consumerEntry.mimeType
              )
            )
          )
        } ?: run {
          logger.traceError("unknown entry in create consumer response, producerId: $producerId")
          return mutableListOf()
        }
      }
      return consumerCreationTasks
    }
  }

  /**
   * Creates a Hive Consumer
   */
  private suspend fun _consumerCreationTask(options: HiveConsumerCreationTaskOptions): CompletableDeferred<HiveConsumer> {

    // Joins the stream id and the track kind. _onTrack builds the same key from each incoming
    // track, and that shared key is how server answers and tracks meet.
    val key = "${options.streamId}:${options.kind}"

    // Created up front so that both the timeout path and later retries carry these options;
    // retryFailedConsumerCreationTasks reads them back.
    val error = HiveConsumerCreationTaskException(options)

    val deferredConsumer = CompletableDeferred<HiveConsumer>()

    // Enforces a 5000 ms limit. If no track reaches the handler in time, the pending handler is
    // unregistered, the exception is marked timedOut and the deferred fails.
    val timeoutTimer = coroutineScope.launch {
      delay(5000)
      if (this.isActive) {
        consumerTrackEvents.remove(key)
        error.timedOut = true

        deferredConsumer.completeExceptionally(error)
      }
    }



    // Runs once a matching track is known. It cancels the timer, builds the consumer with the
    // track's mid as localId and the track's own kind, and stores it under the consumer id. It
    // then watches for Close, emits NewConsumer and completes the deferred. A null track throws
    // NullPointerException.
    val consumeHandler: suspend (ConsumerTrackEvent) -> Unit = { consumerTrackEvent ->

      timeoutTimer.cancel()

      val consumer = HiveConsumer(
        HiveInternalProducerOptions(
          localId = consumerTrackEvent.mid,
          consumerId = options.consumerId,
          peerId = options.producingPeerId,
          transportId = options.producingTransportId,
          track = consumerTrackEvent.track,
          streamId = options.streamId,
          paused = options.paused,
          kind = consumerTrackEvent.track!!.kind,
          appData = options.appData,
          mediaType = options.mediaConstraints
        ),
        coroutineScope = coroutineScope,
        logger = logger
      )

      _consumers[options.consumerId] = consumer

      logger.traceLog("DyteMediaClient: HiveTransport: consumer created: ${consumer.id}, kind: ${options.kind}, trackId: ${consumer.track.id}, producerId: ${options.producerId}, peerId: ${this@HiveTransport.logger}")


      // Handle consumer
      _handleConsumer(consumer, coroutineScope)

      observer.emit(SfuMediaEmitData(event = SfuMediaEvents.NewConsumer(consumer)))

      deferredConsumer.complete(consumer)
    }

    // Path one: an entry already in consumerTrackPool under the consumer id. The handler runs only
    // if both track and transceiver are set. Either way the deferred is returned without
    // registering, so an incomplete entry ends in the timeout.
    consumerTrackPool[options.consumerId]?.also {
      if (it.track != null && it.transceiver != null) {
        consumeHandler(it)
      }

      return deferredConsumer
    }

    // Path two: the track arrived before this answer and was parked by _onTrack; it is taken out
    // and matched at once.
    unknownTracksMap[key]?.also {
      unknownTracksMap.remove(key)

      consumeHandler(
        ConsumerTrackEvent(
          mid = it.mid,
          receiver = it.receiver,
          track = it.track,
          transceiver = it.transceiver
        )
      )

      return deferredConsumer
    }

    // Path three: no track has arrived yet, so the handler waits under the key until _onTrack
    // finds it or the timer removes it. A second task with the same key replaces the first
    // handler.
    consumerTrackEvents[key] = consumeHandler

    return deferredConsumer
  }

  /**
   * Handles Hive Consumer
   */
  internal fun _handleConsumer(consumer: HiveConsumer, coroutineScope: CoroutineScope) {
    // Runs in the given scope until that scope ends. On Close, the consumer leaves _consumers and
    // its mid is removed from the handler's transceiver map.
    consumer.observer
      .filter { it.event is SfuMediaEvents.Close }
      .onEach {
        _consumers.remove(consumer.id)
        _handler.mapMidTransceiver.remove(consumer.localId)
      }
      .launchIn(coroutineScope)
  }

  /**
   * Handles incoming media stream tracks
   */
  internal suspend fun _onTrack(
    event: TrackEvent
  ) {
    // Requires at least one stream on the event, or an IndexOutOfBoundsException is thrown. A null
    // track makes the key end in "null" and makes the pool insert below throw.
    val streamId = event.streams[0].id
    val key = "$streamId:${event.track?.kind}"
    val consumerTrackId = event.track?.id

    // When the track ends, its pool entry and any event parked under the key are dropped, so later
    // consume calls cannot match a dead track.
    event.track?.onEnded?.onEach {
      consumerTrackPool.remove(consumerTrackId)
      unknownTracksMap.remove(key)
    }?.launchIn(coroutineScope)

    val consumerTrack = ConsumerTrackEvent(
      mid = event.mid,
      receiver = event.receiver,
      track = event.track,
      transceiver = event.transceiver
    )

    // Every track is pooled by its id, whether or not a handler is waiting for it.
    consumerTrackPool[consumerTrackId!!] = consumerTrack

    // A waiting handler is run and then unregistered. Otherwise the raw event is parked under the
    // key for a later _consumerCreationTask, replacing any event already parked there.
    consumerTrackEvents[key].also {
      if (it != null) {
        it(consumerTrack)
        consumerTrackEvents.remove(key)
        return
      }

      logger.traceWarning("DyteMediaClient: HiveTransport: Track event handler not found for key = $key")

      unknownTracksMap[key] = event
      return
    }
  }



  private suspend fun setRemoteDescription(sdp: SessionDescription) {
    _handler.pc.setRemoteDescription(sdp)
  }

  private suspend fun setLocalDescription(sdp: SessionDescription) {
    _handler.pc.setLocalDescription(sdp)
  }

  /**
   * Order matters: the remote offer is applied before createAnswer, and the edited answer, not the
   * original, becomes the local description and is returned for signalling.
   */
  suspend fun setRemoteOffer(offer: SessionDescription): SessionDescription {
    setRemoteDescription(offer)

    var ans = _handler.pc.createAnswer(OfferAnswerOptions())

    var parsedSdp = SDPUtils.parse(ans.sdp)

    // Audio sections end up with NACK as their RTCP feedback
    parsedSdp.media = parsedSdp.media.map {
      var tmp = it
      if (tmp.type == "audio") {
        if (tmp.rtcpFb != null) {
          tmp.rtcpFb =  mutableListOf()
        }
        var hasNack = tmp.rtcpFb?.any { it.type == "nack" } ?: false
        // payloads must be a single decimal payload type. For example, "111" gives RtcpFb(111,
        // "nack"), while a list such as "111 63" throws NumberFormatException.
        var parsedPayload = tmp.payloads!!.toInt(10)
        if (!hasNack) {
          if (tmp.rtcpFb == null) {
            tmp.rtcpFb = mutableListOf(RtcpFb(parsedPayload, "nack"))
          } else {
            tmp.rtcpFb!!.add(RtcpFb(parsedPayload, "nack"))
          }
        }
      }
      tmp
    }.toMutableList()

    // Writes the edited sections back to SDP text and keeps the answer's original type.
    var updatedAnsSDP = SDPUtils.write(parsedSdp)

    var updatedAnsDescription = SessionDescription(
      type = ans.type,
      sdp = updatedAnsSDP
    )

    setLocalDescription(updatedAnsDescription)

    return updatedAnsDescription

  }

  /**
   * Returns false without sending when the "events" channel is absent or the list is empty;
   * otherwise it returns whatever the data channel's send reports.
   */
  fun createConsumersOverDataChannel(producers: List<PeerProducerMeta>): Boolean {
    val eventsChannel = _dataChannels["events"]

    if (eventsChannel == null) {
      logger.traceLog("createConsumersOverDataChannel: events datachannel not ready")
      return false
    }

    if (producers.isEmpty()) {
      logger.traceLog("createConsumersOverDataChannel: one of producer id or publisher id is required")
      return false
    }

    val producersPayload = buildJsonObject {
      put("producers", buildJsonArray {
        for (producer in producers) {
          addJsonObject {
            put("producing_peer_id", producer.producingPeerId)
            put("producing_transport_id", producer.producingTransportId)
            put("stream_id", producer.streamId)
            put("producer_id", producer.producerId)
            put("kind", producer.kind)
            put("paused", producer.paused)
            put("track_id", producer.trackId)
            put("screen_share", producer.screenShare)
          }
        }
      })
    }


    logger.traceLog("createConsumersOverDataChannel: producersPayload: $producersPayload")

    // Tagged as a REQUEST with a fresh id. consume does not match the reply by this id; it takes
    // the next consumerChannel item instead.
    val req =
      DCMessage(
        message = "create_consumer",
        producers = producersPayload
      ).withBolt(
        bolt = Bolt(DCMessage.generateId(), boltSendType = BoltSendType.REQUEST))

    logger.traceLog("createConsumersOverDataChannel: sending create_consumer request: $req")

    return eventsChannel.send(
      Json.encodeToString(DCMessage.serializer(), req).encodeToByteArray())
  }

  /**
   * The reply reuses the caller's request id in a RESPONSE bolt so the other side can pair it with
   * its request; an unknown label throws Error.
   */
  fun sendResponseOverDataChannel(label: String, id: String, message: DCMessage) {
    val dataChannel =  _dataChannels[label] ?: throw Error("DataChannel not found")

    var message = message.withBolt(Bolt(id, boltSendType = BoltSendType.RESPONSE))

    val jsonMessage = Json.encodeToString(DCMessage.serializer(),message)

    // Size is measured in characters of the JSON string, not in encoded bytes. A message of
    // exactly 16348 characters is still sent whole.
    val maxChunkSize = 16348

    if (jsonMessage.length > maxChunkSize) {

      // Each chunk holds 16148 characters, leaving 200 below the limit for the DCMessageChunked
      // wrapper. For example, a 40000-character message splits into 16148, 16148 and 7704
      // characters, sent as seq 0, 1 and 2 with count 3 under one random id.
      var chunkSize = maxChunkSize - 200;

      var chunks = jsonMessage.chunked(chunkSize);

      var totalChunks = chunks.count();

      var messageId = UUIDUtils.random;
      chunks.forEachIndexed { index, s ->
        val dataChannelChunkedMessage = DCMessageChunked(
          id = messageId,
          count = totalChunks,
          seq = index,
          body = s
        )
        dataChannel.send(Json.encodeToString(DCMessageChunked.serializer(), dataChannelChunkedMessage).encodeToByteArray())
      }
    } else {
      dataChannel.send(jsonMessage.encodeToByteArray())
    }
  }

  /**
   * Reads the current remote SDP, which must exist or the !! throws. It scans sections whose type
   * equals the track kind lowercased, looking for ssrc lines whose space-split value contains the
   * track id. The last match wins, and null means none matched.
   */
  internal fun getConsumerSsrc(track: MediaStreamTrack?): Long? {
    // get the remote SDP
    var ssrc: Long? = null
    val remoteDesc = _handler.pc.remoteDescription?.sdp

    // parse SDP
    var parsedSdp = SDPUtils.parse(remoteDesc!!)

    // find media that has track
    parsedSdp.media.forEach {
      if (it.type == track?.kind.toString().lowercase()) {
        it.ssrcs?.forEach { ssrcObj ->
          if (ssrcObj.value.split(" ").contains(track?.id)) {
            ssrc = ssrcObj.id
          }
        }
      }
    }

    return ssrc
  }

  /**
   * Each retry starts a fresh creation task with the failed options, so it gets a new five-second
   * timer and a new match or key registration.
   */
  suspend fun retryFailedConsumerCreationTasks(tasks: List<HiveConsumerCreationTaskException>): List<CompletableDeferred<HiveConsumer>>{
    val consumerCreationTasks = mutableListOf<CompletableDeferred<HiveConsumer>>()

    tasks.forEach {
      consumerCreationTasks.add(_consumerCreationTask(it.options))
    }

    return consumerCreationTasks
  }

}
