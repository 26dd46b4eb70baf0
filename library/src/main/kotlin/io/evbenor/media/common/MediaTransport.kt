/*
 * Manages a WebRTC transport in one direction between the client and a media node, and delivers
 * its requests and answers as events on shared flows. init() sets up the MediaUnifiedPlan handler
 * and starts the collectors that turn handler events into transport events. connect() completes
 * the offer and answer exchange and then waits on _transportConnection. After that, produce() and
 * consume() each run under their own mutex. Incoming remote tracks from _onTrack are matched with
 * pending consumer creation tasks through three maps: pending handlers, pooled track events and
 * unmatched tracks. close() tears all of this down once.
 */
package io.evbenor.media.common

import io.evbenor.media.DataChannel
import io.evbenor.media.SdpObject
import io.evbenor.media.handlers.sdp.RtcpFb
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.exchange
import io.evbenor.media.utils.sdp.SDPUtils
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
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Reason passed to every producer and consumer that close() shuts down.
 */
const val REASON_TRANSPORT_CLOSED: String = "transport closed";
const val REASON_DISCONNECTION_CLEANUP: String = "disconnection cleanup";

/**
 * Sending and receiving are exclusive per instance: produceInternal requires SendOnly and consume
 * requires RecvOnly.
 */
class MediaTransport(
    val sfu: MediaNodeType,
    val options: MediaInternalTransportOptions,
    internal val coroutineScope: CoroutineScope,
    internal val logger: IMediaClientLogger
) {
    private val _id: String? = options.id
    /**
     * Set from outside through serverId; produceInternal reads it, so producing before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var _serverId: String

    /**
     * Once true, close() returns early and getStats, restartIce, updateIceServers and consume
     * throw IllegalStateException.
     */
    internal var _closed: Boolean = false

    private val _direction: RtpTransceiverDirection = options.direction

    internal var _handler: MediaUnifiedPlan = MediaUnifiedPlan(coroutineScope, logger)

    /**
     * Updated by MediaTransportEventCollector, which ignores a repeated state so that each change
     * is reported once.
     */
    internal var _connectionState: SfuMediaConnectionState = SfuMediaConnectionState.New

    /**
     * Keyed by the server's producerId; _handleProducer removes an entry when its producer emits
     * Close.
     */
    private val _producers = mutableMapOf<String, MediaProducer>()

    internal val _consumers = mutableMapOf<String, MediaConsumer>()

    internal var _connected = false

    /**
     * Completed with the ICE outcome; connect, produceInternal and consume all suspend on it, and
     * a false value makes them throw.
     */
    internal val _transportConnection = CompletableDeferred<Boolean>()

    @ExperimentalCoroutinesApi
    val limitedDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    val limitedScope = CoroutineScope(limitedDispatcher)

    /**
     * Carries outgoing requests and local events; request() emits on this flow and waits for the
     * reply on externalObserver.
     */
    val observer = MutableSharedFlow<SfuMediaEmitData>()
    val externalObserver = MutableSharedFlow<SfuMediaEmitData>()

    val consumerChannel = Channel<SfuMediaEmitData>(Channel.BUFFERED)


    /**
     * Pending consumer creation callbacks keyed by "streamId:kind", registered by
     * _consumerCreationTask and removed by _onTrack once the matching track arrives.
     */
    private var consumerTrackEvents = mutableMapOf<String, suspend (ConsumerTrackEvent) -> Unit>()
    /**
     * Track events keyed by track id; an entry is dropped when its track ends.
     */
    private val consumerTrackPool = mutableMapOf<String, ConsumerTrackEvent>()

    // maps for unknown tracks received from PC ontrack
    // we save to correlate with consume() promise
    private var unknownTracksMap = mutableMapOf<String, TrackEvent>()

    private val _appData: Map<String, Any> = options.appData ?: emptyMap()

    val dataChannels = mutableMapOf<String, DataChannel>()

    val id get() = _id
    var serverId: String
        get() = _serverId
        set(id) {
            _serverId = id
        }
    val connected get() = _connected
    @get:JvmName("getIsConnected")
    val isConnected get() = _transportConnection
    val closed get() = _closed
    val direction get() = _direction
    val handler get() = _handler
    val connectionState get() = _connectionState
    val appData get() = _appData

    internal var consumerCounter = 0

    /**
     * Serialises produce() so that concurrent calls each finish their offer, answer and
     * registration before the next one starts.
     */
    private val producerMutex = Mutex()
    /**
     * Serialises consume() so that overlapping batches do not interleave their signalling or their
     * timers.
     */
    private val consumerMutex = Mutex()


    fun getDataChannel(label: String): DataChannel? {
        return dataChannels[label]
    }


    /**
     * Must run before connect(), because the collectors started here are what relay connection
     * state, ICE candidates and data channel messages.
     */
    suspend fun init() {
        _handler.init(
            options = MediaHandlerRunOptions(
                options.direction,
                options.iceServers,
                options.iceTransportPolicy,
                options.additionalSettings,
                options.proprietaryConstraints,
                InitTrackHandler(this)::invoke
            )
        )

        // These collectors run until coroutineScope is cancelled. They subscribe before init()
        // returns, so no event of the connection is missed.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            observer.collect(InitConnectionCollector(this@MediaTransport))
        }
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            handler.observer.collect(MediaTransportEventCollector(this@MediaTransport))
        }
    }

    suspend fun close() {
        // Makes close() idempotent: a second call neither closes the handler again nor emits a
        // second Close.
        if (_closed) return

        logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: close()")

        _connected = false
        _closed = true

        _handler.close()

        // Iterates over a copy, so removals triggered while a producer closes cannot modify the
        // map mid-loop.
        for (producer in _producers.values.toList()) {
            producer.close(REASON_TRANSPORT_CLOSED)
        }
        _producers.clear()

        for (consumer in _consumers.values.toList()) {
            consumer.close(REASON_TRANSPORT_CLOSED)
        }
        _consumers.clear()

        consumerTrackPool.clear()
        consumerTrackEvents.clear()

        // Close is emitted last, after every producer and consumer has been closed and the track
        // maps cleared.
        observer.emit(SfuMediaEmitData(event = SfuMediaEvents.Close()))
    }

    suspend fun getStats(): RtcStatsReport? {
        if (_closed) throw IllegalStateException("closed")

        return handler.getTransportStats()

    }

    suspend fun connect() {
        logger.traceLog("DyteMediaClient: Connecting ${sfu.name} transport: ${this}.id")
        try {
            // The handler produces the local offer plus a callback that applies the remote answer;
            // both halves must be used in this order.
            val (offerSdp, callback) = handler.connect()
            // Waits for the first externalObserver event that ConnectAnswerFilter accepts; the
            // cast fails if a different event type passes the filter.
            val answer = request(SfuMediaEvents.Connect(offerSdp)) { ConnectAnswerFilter()(it) }
                as SfuMediaEvents.ConnectAnswer
            callback(answer.sdp)
            // An answer alone is not enough: the call also waits for the ICE outcome and treats
            // false as a failure.
            val connectFailed = !isConnected.await()
            if (connectFailed) {
                throw Error("Ice Connection Failed")
            }
        } catch (err: Error) {
            logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: Failed to connect - $err")
            throw err
        }

    }

    suspend fun restartIce(): MediaGenericHandlerResult {
        logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: restartIce()")
        if (_closed) throw IllegalStateException("closed")

        return handler.restartIce()
    }

    suspend fun updateIceServers(iceServers: List<IceServer>) {
        logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: updateIceServers()")
        if (_closed) throw IllegalStateException("closed")

        handler.updateIceServers(iceServers)
    }

    /**
     * Emits a request on observer and waits for its answer on externalObserver.
     */
    private suspend fun request(
        event: SfuMediaEvents,
        isAnswer: suspend (SfuMediaEmitData) -> Boolean
    ): SfuMediaEvents = observer.exchange(SfuMediaEmitData(event = event), externalObserver, isAnswer).event as SfuMediaEvents

    /**
     * Suspends for as long as the producer's observer is collected, so callers run it in its own
     * coroutine, as MediaTransportProduceRunner may do.
     */
    internal suspend fun _handleProducer(producer: MediaProducer) {

        producer.observer.collect {
            if (it.event is SfuMediaEvents.Close) {
                _producers.remove(producer.id)
            }
        }
    }

    suspend fun produce(options: MediaProducerOptions): MediaProducer? {
        return producerMutex.withLock {
            produceInternal(options)
        }
    }

    suspend fun produceInternal(options: MediaProducerOptions): MediaProducer? {

        if (options.track == null) {
            throw Error("TypeError: Missing Track")
        }

        /** todo maybe check kind is same as in track ? */
        if (_direction != RtpTransceiverDirection.SendOnly)
            throw UnsupportedOperationException("Not a sending transport")

        // Checked before waiting for the connection, so an ended track fails fast even on a
        // transport that is not connected yet.
        if (options.track?.readyState is MediaStreamTrackState.Ended)
            throw IllegalStateException("Track ended")

        val connectFailed = !isConnected.await()
        if (connectFailed) {
            throw Error("Transport not connected")
        }

        /** todo check if we sent paused true */
        val sendResult = handler.send(
            MediaHandlerSendOptions(
                options.track!!,
                options.stream,
                options.appData?.get("screenShare") as? Boolean ?: false,
                options.encodings ?: emptyList(),

                codecOptions = options.codecOptions
            )
        )

        // The transceiver mid is sent to the server inside appData; a caller key named "mid" added
        // by putAll below replaces it.
        val appData = mutableMapOf<String, Any?>("mid" to sendResult.mid)

        options.appData?.let { appData.putAll(it) } // puts all key values of appData to mutable appData

        // todo need to check kind option - lower or upper case

        val produceAnswer = request(
            SfuMediaEvents.Produce(
                map = mapOf(
                    "offer" to sendResult.offerSdp,
                    "kind" to options.track!!.kind,
                    "paused" to ((options.disableTrackOnPause ?: true) && !options.track!!.enabled),
                    "appData" to appData,
                    "codecOptions" to options.codecOptions, // TODO peraps group all media event specific data to a particular data class
                    "producingTransportId" to serverId

                )
            )
        ) { MediaTransportProduceAnswerFilter()(it) }

        // Both casts assume the ProduceAnswer map carries a SessionDescription under "answer" and
        // a String under "producerId"; otherwise a ClassCastException is thrown.
        val (answer, producerId) = produceAnswer.let {
            val data = it as SfuMediaEvents.ProduceAnswer
            val map = data.map
            val answer = map["answer"] as SessionDescription
            val producerId = map["producerId"] as String
            Pair(answer,producerId)
        }

        // it.map contains answer SessionDescription and producerId

        val localId = sendResult.callback(answer) as String

        val producer = MediaProducer(
            MediaInternalProducerOptions(
                id = producerId,
                localId = localId,
                track = options.track!!,
                stopTracks = options.stopTracks ?: true,
                disableTrackOnPause = options.disableTrackOnPause ?: true,
                zeroRtpOnPause = options.zeroRtpOnPause ?: false,
                handler = handler,
                appData = options.appData ?: mapOf(),
            ), coroutineScope, logger
        )

        logger.traceLog(
            "DyteMediaClient: MediaTransport - ${sfu.name}: ${producer.kind} producer created ${producer.id}")

        // Registered before the runner starts and before NewProducer is emitted, so listeners that
        // look up the producer by id find it.
        _producers[producerId] = producer

        // UNDISPATCHED starts the runner at once in this coroutine, so its collection is in place
        // before produce() returns.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            MediaTransportProduceRunner(this@MediaTransport, producer).run()
        }

        observer.emit(SfuMediaEmitData(event = SfuMediaEvents.NewProducer(producer)))

        return producer
    }

    suspend fun consume(producers: List<PeerProducerMeta>): List<CompletableDeferred<MediaConsumer>>? {
        return consumerMutex.withLock {

            logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: consume() with producers = $producers")
            if (_closed) throw IllegalStateException("closed")

            if (_direction != RtpTransceiverDirection.RecvOnly) throw UnsupportedOperationException("Not a receiving transport")

            val connectFailed = !isConnected.await()

            if (connectFailed) throw IllegalStateException("Transport not connected")


            val result = mutableListOf<CompletableDeferred<MediaConsumer>>()

            when (sfu) {
                MediaNodeType.HIVE, MediaNodeType.ROOM_NODE -> {


                    // Index of the requested producers by producerId; with duplicate ids the last
                    // entry wins.
                    val map = mutableMapOf<String, PeerProducerMeta>()
                    for (producer in producers) {
                        map[producer.producerId] = producer
                    }

                    // todo logic to wait for producers dc ready

                    val consumerMap = createConsumersOverDataChannel(producers)
                        ?: throw Exception("Consumer creation over DC failed")

                    logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: Consumers created over DC $consumerMap")

                    val finalConsumerMap = mutableMapOf<String, HiveConsumerStateObject>()

                    for ((consumerId, entry) in consumerMap) {
                        // A consumer the server created for a producer that was not requested is
                        // skipped.
                        val producerOptions = map[entry.producerId] ?: continue
                        // Any kind other than "video" is treated as audio.
                        val kind = if (producerOptions.kind == "video") MediaStreamTrackKind.Video else MediaStreamTrackKind.Audio
                        finalConsumerMap.put(
                            entry.producerId,
                            HiveConsumerStateObject(
                                consumerId = consumerId,
                                trackId = entry.trackId,
                                streamId = entry.streamId,
                                screenShare = producerOptions.screenShare,
                                paused = producerOptions.paused,
                                kind = kind,
                                producingTransportId = producerOptions.producingTransportId,
                                producingPeerId = producerOptions.producingPeerId,
                                mimeType = producerOptions.mimeType
                            )
                        )
                    }


                    for ((producerId, newConsumerConfig) in finalConsumerMap) {
                        val config = map[producerId] ?: run {
                            logger.traceError(
                                "unknown entry in create consumer response, producerId: $producerId",
                            )
                            // Returns from consume() as a whole with an empty list, dropping any
                            // deferreds already created in this batch.
                            return ArrayList()
                        }

                        val options = MediaConsumerCreationTaskOptions(
                            newConsumerConfig.consumerId,
                            newConsumerConfig.trackId,
                            newConsumerConfig.streamId,
                            newConsumerConfig.screenShare,
                            newConsumerConfig.paused,
                            newConsumerConfig.kind,
                            config.producingPeerId,
                            newConsumerConfig.producingTransportId,
                            newConsumerConfig.mimeType,
                            producerId,
                            mutableMapOf("screenShare" to newConsumerConfig.screenShare)
                        )

                        // Each deferred completes when its remote track arrives, or fails after
                        // the task's timeout, so callers await them separately.
                        val deferredConsumer = _consumerCreationTask(options)
                        result.add(deferredConsumer)

                    }
                }

                MediaNodeType.CF -> {
                    // For CF, a single ConsumePeer request returns both the consumer configs and
                    // an SDP offer that must be renegotiated after the tasks are registered.
                    val data = request(SfuMediaEvents.ConsumePeer(producers)) { ConsumeDataFilter()(it) }
                        as SfuMediaEvents.CfConsumePeerAnswer

                    for ((producerId, newConsumerConfig) in data.consumersMap) {
                        val options = MediaConsumerCreationTaskOptions(
                            newConsumerConfig.consumerId,
                            newConsumerConfig.trackId,
                            newConsumerConfig.streamId,
                            newConsumerConfig.screenShare,
                            newConsumerConfig.paused,
                            newConsumerConfig.kind,
                            newConsumerConfig.producingPeerId,
                            newConsumerConfig.producingTransportId,
                            newConsumerConfig.mimeType,
                            producerId,
                            mutableMapOf("screenShare" to newConsumerConfig.screenShare)
                        )

                        val deferredConsumer = _consumerCreationTask(options)

                        result.add(deferredConsumer)
                    }

                    // Renegotiation comes after every creation task has registered its track
                    // handler, so tracks raised by the new SDP have a handler to match.
                    val answer = request(SfuMediaEvents.Renegotiate(sdp = data.sdp)) { ConsumeRenegotiateAnswerFilter()(it) }
                        as SfuMediaEvents.RenegotiateAnswer

                    logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: Renegotiate answer $answer")

                }
            }

            return result
        }
    }

    internal fun _handleConsumer(consumer: MediaConsumer, scope: CoroutineScope) {

        // Only close events pass the filter; each one drops the consumer and its transceiver
        // mapping, keyed by the consumer's localId.
        consumer.observer
            .filter { HandleConsumerCloseFilter()(it) }
            .onEach {
                _consumers.remove(consumer.id)
                handler.mapMidTransceiver.remove(consumer.localId)
            }
            .launchIn(scope)
    }

    private suspend fun _consumerCreationTask(
        options: MediaConsumerCreationTaskOptions
    ): CompletableDeferred<MediaConsumer> {

        // Must equal the key _onTrack builds for the same track; for CF, _onTrack uses the mid, so
        // the streamId here has to carry the mid for the two to meet.
        val key = "${options.streamId}:${options.kind}"
        val exception = HiveConsumerCreationTaskException(options)

        val deferredConsumer = CompletableDeferred<MediaConsumer>()

        // Fails the deferred after 5000 ms and unregisters its handler;
        // ConsumerCreationConsumeHandler receives the timer and can cancel it once the track
        // arrives.
        val timeoutTimer = coroutineScope.launch() {
            delay(5000)
            if (isActive) {
                consumerTrackEvents.remove(key)
                exception.isTimedOut = true
                deferredConsumer.completeExceptionally(exception)
            }
        }

        val consume: suspend (ConsumerTrackEvent) -> Unit =
            ConsumerCreationConsumeHandler(timeoutTimer, deferredConsumer, exception, this, options)::invoke


        // First case: a track event already pooled under this id is consumed straight away if it
        // has both a track and a transceiver.
        val pooledTrackEvent = consumerTrackPool[options.consumerId]
        if (pooledTrackEvent != null) {
            if (pooledTrackEvent.track != null && pooledTrackEvent.transceiver != null) {
                consume(pooledTrackEvent)
            }
            return deferredConsumer
        }

        // Second case: a track that arrived before any task registered is claimed and removed, so
        // it is consumed only once.
        val unknownTrackEvent = unknownTracksMap[key]
        if (unknownTrackEvent != null) {
            unknownTracksMap.remove(key)

            val consumerTrackEvent = ConsumerTrackEvent(
                unknownTrackEvent.mid,
                unknownTrackEvent.receiver,
                unknownTrackEvent.track,
                unknownTrackEvent.transceiver
            )

            consume(consumerTrackEvent)

            return deferredConsumer
        }

        // Third case: no track yet, so the handler waits here for _onTrack or the timeout,
        // whichever comes first.
        consumerTrackEvents[key] = consume

        return deferredConsumer
    }

    internal fun getConsumerSsrc(track: MediaStreamTrack?): Long? {

        var mediaSsrcId: Long? = null

        // Requires a remote description to be set; without one the non-null assertion throws.
        val sdpParsed = SDPUtils.parse(_handler.pc.remoteDescription?.sdp!!)
        sdpParsed.media.forEach { mediaObject ->
            if (mediaObject.type == track?.kind.toString().lowercase() && mediaObject.ssrcs != null) {
                mediaObject.ssrcs!!.forEach { ssrc ->
                    if (ssrc.value.split(" ").contains(track?.id)) {
                        mediaSsrcId = mediaSsrcId ?: ssrc.id
                    }
                }
            }
        }


        // Null when no section of the track's kind carries an ssrc for this track.
        return mediaSsrcId
    }

    internal suspend fun _onTrack(event: TrackEvent) {

        val key = when (sfu) {
            MediaNodeType.HIVE, MediaNodeType.ROOM_NODE -> {
                // HIVE and ROOM_NODE keys use the first stream id, so a track event with no stream
                // throws here.
                val streamId = event.streams[0].id
                "$streamId:${event.track?.kind}"
            }

            MediaNodeType.CF -> {
                "${event.mid}:${event.track?.kind}"
            }
        }

        val trackId = event.track?.id

        // bind the track's ended event to removal from the consumer pool
        event.track?.onEnded?.onEach {
            consumerTrackPool.remove(trackId)
            unknownTracksMap.remove(key)
        }?.launchIn(coroutineScope)

        val trackEvent = ConsumerTrackEvent(
            event.mid,
            event.receiver,
            event.track,
            event.transceiver
        )


        // Pooled by track id even when a handler is waiting, so the event stays reachable until
        // the track ends.
        consumerTrackPool[trackId!!] = trackEvent

        val eventHandler = consumerTrackEvents[key]
        if (eventHandler != null) {
            // The handler runs before its entry is removed, so it is invoked at most once per key.
            eventHandler(trackEvent)
            consumerTrackEvents.remove(key)
        } else {
            logger.traceWarning("DyteMediaClient: MediaTransport - ${sfu.name}: Track event handler not found for key = $key")
            // Kept for a creation task that registers later under the same key.
            unknownTracksMap[key] = event
        }
    }

    private suspend fun setRemoteDescription(sdp: SessionDescription) {
        _handler.pc.setRemoteDescription(sdp)
    }

    private suspend fun setLocalDescription(sdp: SessionDescription) {
        _handler.pc.setLocalDescription(sdp)
    }

    /**
     * Applies the remote offer, builds an answer and rewrites its audio sections before setting it
     * as the local description, so the peer connection and the returned SDP agree.
     */
    suspend fun setRemoteOffer(offer: SessionDescription): SessionDescription? {
        setRemoteDescription(offer)

        val answer = _handler.pc.createAnswer(OfferAnswerOptions())

        val parsedAnswerSDP: SdpObject = SDPUtils.parse(answer.sdp)

        parsedAnswerSDP.media = parsedAnswerSDP.media.map { mediaObject ->
            if (mediaObject.type == "audio") {
                if (mediaObject.rtcpFb != null) {
                    // Any feedback list already present on an audio section is emptied, so the
                    // nack check below finds none and a nack entry is always added.
                    mediaObject.rtcpFb = mutableListOf()
                }
                val nackExists =
                    mediaObject.rtcpFb?.any { fb -> fb.type == "nack" } ?: false
                val payloadType = when (sfu) {
                    // HIVE and ROOM_NODE parse the whole payloads string as one number, while CF
                    // takes the first entry of the space-separated list; for example, "111 63"
                    // gives 111.
                    MediaNodeType.HIVE, MediaNodeType.ROOM_NODE -> mediaObject.payloads!!
                    MediaNodeType.CF -> {
                        mediaObject.payloads!!.split(" ").first()
                    }
                }.toInt()
                val opusRtcpFb = RtcpFb(
                    payload = payloadType,
                    type = "nack"
                )

                if (!nackExists) {
                    if (mediaObject.rtcpFb == null) {
                        mediaObject.rtcpFb = mutableListOf(opusRtcpFb)
                    } else {
                        mediaObject.rtcpFb!!.add(opusRtcpFb)
                    }
                }

                mediaObject
            } else mediaObject
        }.toMutableList()

        val updatedAnswer = SessionDescription(
            answer.type,
            SDPUtils.write(parsedAnswerSDP)
        )

        setLocalDescription(updatedAnswer)

        return updatedAnswer
    }

    private suspend fun createConsumersOverDataChannel(producers: List<PeerProducerMeta>): Map<String, HiveConsumerState>? {

        // Consumers are requested over the data channel labelled "events", which is created from
        // the first message received on it.
        val channel = dataChannels["events"]

        if (channel == null) {
            logger.traceLog("createConsumersOverDataChannel: events datachannel not ready")
            return null
        }

        // Returns null, as for a missing channel, so consume() throws instead of sending an empty
        // request.
        if (producers.isEmpty()) {
            logger.traceLog("createConsumersOverDataChannel: one of producer id or publisher id is required")
            return null
        }

        // one "producers" array holding an entry per producer
        val producersPayload = buildJsonObject {
            put("producers", buildJsonArray {
                producers.forEach {
                    addJsonObject { ProducerPayloadEntryBuilder(it)(this) }
                }
            })
        }

        logger.traceLog("createConsumersOverDataChannel: producersPayload: $producersPayload")

        val dcReq = DCMessage(
            type = "create_consumer",
            payload = producersPayload
        )

        logger.traceLog("createConsumersOverDataChannel: sending create_consumer request: $dcReq")
        val dcResp = try {
            channel.request(dcReq)
        } catch (e: Exception) {
            logger.traceError("Transport.createConsumersOverDataChannel::create_consumer request failed: ${e.message}")
            // A failed request is logged and returned as null, which consume() turns into an
            // exception.
            return null
        }
        val rawConsumerMap = dcResp.payload
        // The response payload is an object keyed by consumer id; a field missing from an entry
        // yields an empty value rather than an error.
        return rawConsumerMap.map { (key, value) ->

            val dataMap = value.jsonObject

            key to HiveConsumerState(
                producerId = dataMap["producerId"]?.jsonPrimitive?.content ?: "",
                consumerId = key,
                trackId = dataMap["trackId"]?.jsonPrimitive?.content ?: "",
                streamId = dataMap["streamId"]?.jsonPrimitive?.content ?: ""

            )
        }.toMap()
    }

    /**
     * Each failed task carries the options it was created with, so a retry restarts the full
     * creation path with a fresh 5000 ms timer.
     */
    suspend fun retryFailedConsumerCreationTasks(tasks: List<HiveConsumerCreationTaskException>): List<CompletableDeferred<MediaConsumer>> {
        val deferredList = mutableListOf<CompletableDeferred<MediaConsumer>>()
        tasks.forEach {
            deferredList.add(_consumerCreationTask(it.options))
        }

        return deferredList
    }
}
