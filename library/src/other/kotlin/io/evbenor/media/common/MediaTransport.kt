/*
 * Runs one WebRTC peer connection to a media node in a single direction, send or receive, through
 * a MediaUnifiedPlan handler, and creates MediaProducer and MediaConsumer objects on it.
 * Signalling goes out as events on observer, and the code suspends until the matching answer event
 * shows up on externalObserver. For HIVE and ROOM_NODE, consumer requests go over the "events"
 * data channel and the answer arrives on consumerChannel. Incoming tracks are matched to pending
 * consumer creation tasks by a string key, and tracks that arrive before their task are parked so
 * a later task can claim them. init() is called first, then connect(); produce and consume await
 * the connection result.
 */
package io.evbenor.media.common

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
import io.evbenor.webrtc.PeerConnectionState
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
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class MediaTransport(
    val sfu: MediaNodeType,
    val options: MediaInternalTransportOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger
) {

    val id = options.id
    /**
     * Read by produceInternal as "producingTransportId", so it has to be assigned before produce
     * is called; otherwise the lateinit access throws.
     */
    lateinit var serverId: String
    var closed = false
        private set
    val direction = options.direction
    var handler: MediaUnifiedPlan =
        MediaUnifiedPlan(coroutineScope, logger)
        private set
    var connectionState: SfuMediaConnectionState = SfuMediaConnectionState.New
        private set
    private var _producers = mutableMapOf<String, MediaProducer>()
    private var _consumers: MutableMap<String, MediaConsumer> = mutableMapOf()
    /**
     * Goes true on the first Connected state and back to false only in close().
     */
    var connected = false
        private set
    /**
     * Completed with true on the first Connected state. Disconnected, Failed or Closed before that
     * complete it with an Error instead. Once completed, later completions are ignored, so a drop
     * after connecting shows only in connectionState.
     */
    val isConnected = CompletableDeferred<Boolean>()

    @OptIn(ExperimentalCoroutinesApi::class)
    val limitedDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    val limitedScope = CoroutineScope(limitedDispatcher)

    /**
     * Outgoing signalling events. With no replay or buffer, emit suspends until every current
     * collector has taken the event, and an event emitted with no collectors is dropped.
     */
    val observer: MutableSharedFlow<SfuMediaEmitData> = MutableSharedFlow()
    /**
     * Answers pushed in from outside. It has no replay, so an answer counts only if it is emitted
     * after the waiting first{} call has subscribed.
     */
    val externalObserver: MutableSharedFlow<SfuMediaEmitData> = MutableSharedFlow()
    /**
     * Buffered, so a consumer answer sent before consume() starts reading is kept; each HIVE or
     * ROOM_NODE consume takes exactly one element.
     */
    val consumerChannel: Channel<SfuMediaEmitData> = Channel(Channel.BUFFERED)

    /**
     * Pending consumer creation handlers, keyed by the task's stream id, ':' and the track kind.
     * Each entry is removed once it runs or times out.
     */
    private var consumerTrackEvents: MutableMap<String, suspend (ConsumerTrackEvent) -> Unit> =
        mutableMapOf()
    /**
     * Every received track event, stored by track id and dropped when the track ends.
     * _consumerCreationTask looks it up by consumer id, so it finds a hit only when the two ids
     * match.
     */
    private val consumerTrackPool: MutableMap<String, ConsumerTrackEvent> = mutableMapOf()
    /**
     * Track events that arrived while no handler was registered for their key; a later creation
     * task with the same key claims and removes them.
     */
    private var unknownTracksMap: MutableMap<String, TrackEvent> = mutableMapOf()

    val appData: Map<String, Any> = options.appData ?: mapOf()
    private var dataChannelCache: MutableMap<String, MutableMap<Int, DCMessageChunked>> = mutableMapOf()

    /**
     * Filled by the dataChannelReadyCallback passed in init(), keyed by channel label.
     */
    val dataChannels: MutableMap<String, DataChannel> = mutableMapOf()
    fun getDataChannel(label: String): DataChannel? {
        return dataChannels[label]
    }

    private var consumerCounter = 0

    /**
     * Starts the handler with the transport options, then launches two collectors in
     * coroutineScope that live as long as that scope: one for connection state and one for
     * incoming tracks.
     */
    suspend fun init() {
        handler.init(
            MediaHandlerRunOptions(
                direction = options.direction,
                iceServers = options.iceServers,
                iceTransportPolicy = options.iceTransportPolicy,
                additionalSettings = options.additionalSettings,
                proprietaryConstraints = options.proprietaryConstraints,
                dataChannelReadyCallback = { label, channel -> dataChannels[label] = channel }
            )
        )
        coroutineScope.launch {
            handler.pc.onConnectionStateChange.collect { state ->
                logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: connection state changed: $state")
                // Mirrors every peer connection state into connectionState, and settles
                // isConnected on the first conclusive state.
                when (state) {
                    PeerConnectionState.New -> connectionState = SfuMediaConnectionState.New
                    PeerConnectionState.Connecting -> connectionState = SfuMediaConnectionState.Connecting
                    PeerConnectionState.Connected -> {
                        connectionState = SfuMediaConnectionState.Connected
                        connected = true
                        // The isCompleted guard keeps a second Connected state from completing the
                        // deferred again.
                        if (!isConnected.isCompleted) isConnected.complete(true)
                    }

                    PeerConnectionState.Disconnected -> {
                        connectionState = SfuMediaConnectionState.Disconnected
                        isConnected.completeExceptionally(Error("Ice Disconnected"))
                    }

                    PeerConnectionState.Failed -> {
                        connectionState = SfuMediaConnectionState.Failed
                        isConnected.completeExceptionally(Error("Ice Failed"))
                    }

                    PeerConnectionState.Closed -> {
                        connectionState = SfuMediaConnectionState.Closed
                        isConnected.completeExceptionally(Error("Ice Closed"))
                    }
                }
            }
        }
        coroutineScope.launch {
            handler.pc.onTrack.collect {
                // Tracks are handled one at a time in arrival order, since one collector calls
                // _onTrack sequentially.
                _onTrack(it)
            }
        }
    }

    /**
     * Idempotent: the closed flag makes every call after the first return at once.
     */
    suspend fun close() {
        if (closed) {
            return
        }

        logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: close()")
        connected = false
        closed = true
        handler.close()

        // close all producers
        _producers.values.toTypedArray().forEach {
            it.close("transport closed")
        }
        _producers.clear()

        _consumers.values.toTypedArray().forEach {
            it.close("transport closed")
        }

        _consumers.clear()
        consumerTrackPool.clear()
        consumerTrackEvents.clear()
        // The Close event is emitted only after the handler is closed and all maps are cleared.
        observer.emit(SfuMediaEmitData(SfuMediaEvents.Close()))
    }

    suspend fun getStats(): RtcStatsReport {
        if (closed) {
            throw IllegalStateException("closed")
        }
        return handler.getTransportStats()
    }

    /**
     * Offer and answer handshake: the handler builds an offer, Connect carries it out, the
     * ConnectAnswer SDP is fed to the handler's callback, and then the call waits for the ICE
     * outcome.
     */
    suspend fun connect() {
        logger.traceLog("DyteMediaClient: Connecting ${sfu.name} transport: $id")
        try {
            val connectResult = handler.connect()

            observer.emit(SfuMediaEmitData(SfuMediaEvents.Connect(sdp = connectResult.offerSdp)))

            val res = externalObserver.first {
                it.event is SfuMediaEvents.ConnectAnswer
            }

            connectResult.callback((res.event as SfuMediaEvents.ConnectAnswer).sdp)

            // Rethrows the Error stored by a Disconnected, Failed or Closed state that came before
            // Connected.
            val isTransportConnected = isConnected.await()

            if (!isTransportConnected) {
                throw Error("Ice Connection Failed")
            }

        } catch (e: Error) {
            logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: Failed to connect - $e")
            throw e
        }
    }

    suspend fun restartIce(): MediaGenericHandlerResult {
        logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: restartIce()")
        if (closed) {
            throw IllegalStateException("closed")
        }
        return handler.restartIce()
    }

    suspend fun updateIceServers(iceServers: List<IceServer>) {
        logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: updateIceServers()")
        if (closed) {
            throw java.lang.IllegalStateException("closed")
        }
        handler.updateIceServers(iceServers)
    }

    /**
     * Suspends for as long as producer.observer is collected, and removes the producer from the
     * map when it emits Close.
     */
    private suspend fun _handleProducer(producer: MediaProducer) {
        producer.observer.collect {
            when (it.event) {
                is SfuMediaEvents.Close -> {
                    _producers.remove(producer.id)
                }

                else -> {}
            }
        }
    }

    /**
     * produce and consume each hold their own lock for the whole request/answer exchange. Answers
     * on externalObserver are picked by event type alone, so two overlapping calls could otherwise
     * take each other's answer.
     */
    private val producerMutex = Mutex()
    private val consumerMutex = Mutex()

    suspend fun produce(options: MediaProducerOptions): MediaProducer {
        return producerMutex.withLock {
            produceInternal(options)
        }
    }

    /**
     * Runs without producerMutex; the locking comes only from produce().
     */
    suspend fun produceInternal(options: MediaProducerOptions): MediaProducer {
        val track = options.track ?: throw Error("TypeError: Missing Track")
        if (direction != RtpTransceiverDirection.SendOnly) {
            throw UnsupportedOperationException("Not a sending transport")
        }

        if (track.readyState is MediaStreamTrackState.Ended) {
            throw java.lang.IllegalStateException("Track ended")
        }

        // Suspends until the connection settles; a prior ICE failure surfaces here as the stored
        // Error.
        if (!isConnected.await()) {
            throw Error("Transport not connected")
        }

        val encodings = options.encodings ?: listOf()
        val codecOptions = options.codecOptions
        val stream = options.stream

        // Only a real Boolean under "screenShare" counts; a String "true" or a missing key yields
        // false.
        val screenShare = (options.appData?.get("screenShare") as? Boolean) ?: false

        val sendRequest = MediaHandlerSendOptions(
            track,
            stream,
            screenShare,
            encodings,
            null,
            codecOptions,
        )
        val res = handler.send(sendRequest)

        // "mid" is put first and the caller's appData is copied over it, so an appData entry named
        // "mid" replaces the handler's mid.
        val producerAppData = mutableMapOf<String, Any?>("mid" to res.mid)
        options.appData?.let { producerAppData.putAll(it) }

        // "paused" is true only when disableTrackOnPause is explicitly true and the track is
        // disabled. For example, null with a disabled track sends false, even though the producer
        // below defaults that option to true.
        observer.emit(
            SfuMediaEmitData(
                SfuMediaEvents.Produce(
                    mapOf(
                        "offer" to res.offerSdp,
                        "kind" to track.kind,
                        "paused" to (options.disableTrackOnPause == true && !track.enabled),
                        "appData" to producerAppData,
                        "codecOptions" to options.codecOptions,
                        "producingTransportId" to serverId
                    )
                )
            )
        )

        // The answer map must hold a SessionDescription under "answer" and a String under
        // "producerId"; a missing or mistyped entry makes the casts throw.
        val data = externalObserver.first { it.event is SfuMediaEvents.ProduceAnswer }
        val answerSdpMap = (data.event as SfuMediaEvents.ProduceAnswer).map

        val answerSdp = answerSdpMap["answer"] as SessionDescription
        val producerId = answerSdpMap["producerId"] as String
        // The handler's callback applies the answer and returns the local id, which is cast to
        // String.
        val localId = res.callback(answerSdp) as String

        // Defaults: stopTracks true, disableTrackOnPause true, zeroRtpOnPause false.
        val stopTracks = options.stopTracks ?: true
        val disableTrackOnPause = options.disableTrackOnPause ?: true
        val zeroRtpOnPause = options.zeroRtpOnPause ?: false
        val appData = options.appData ?: mapOf()

        val producer = MediaProducer(
            MediaInternalProducerOptions(
                id = producerId,
                localId = localId,
                track = track,
                stopTracks = stopTracks,
                disableTrackOnPause = disableTrackOnPause,
                zeroRtpOnPause = zeroRtpOnPause,
                handler = handler,
                appData = appData
            ), coroutineScope, logger
        )

        logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: ${producer.kind} producer created ${producer.id}")

        // Stored under the server-assigned producer id; _handleProducer removes it again when the
        // producer emits Close.
        _producers[producerId] = producer

        coroutineScope.launch {
            _handleProducer(producer)
        }

        observer.emit(SfuMediaEmitData(SfuMediaEvents.NewProducer(producer)))

        return producer
    }

    /**
     * Returns one deferred per consumer. Each deferred completes when its track arrives and fails
     * after five seconds without one. The whole exchange holds consumerMutex.
     */
    suspend fun consume(producers: List<PeerProducerMeta>): List<CompletableDeferred<MediaConsumer>> {
        return consumerMutex.withLock {
            logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: consume() with producers = $producers")

            if (closed) {
                throw IllegalStateException("closed")
            }

            if (direction != RtpTransceiverDirection.RecvOnly) {
                throw UnsupportedOperationException("Not a receiving transport")
            }

            if (!isConnected.await()) {
                throw IllegalStateException("Transport not connected")
            }

            val consumerTaskList: MutableList<CompletableDeferred<MediaConsumer>> = mutableListOf()

            when (this.sfu) {
                MediaNodeType.HIVE, MediaNodeType.ROOM_NODE -> {

                    // Maps producer id to its metadata; if the same producer id is passed twice,
                    // the last entry wins.
                    val publisherPeerIdProducerList = mutableMapOf<String, PeerProducerMeta>()
                    for (producer in producers) {
                        publisherPeerIdProducerList[producer.producerId] = producer
                    }
                    val consumersMap = mutableMapOf<String, HiveConsumerStateObject>()
                    // Fails when the "events" channel is missing, the list is empty or the send
                    // fails, as no answer would then arrive on consumerChannel.
                    if (!this.createConsumersOverDataChannel(producers)) {
                        throw IllegalStateException("create_consumer request not sent")
                    }

                    // Takes the next element from the channel while leaving the channel open for
                    // later calls; anything other than a HiveConsumePeerAnswer makes the cast
                    // throw.
                    val res =
                        consumerChannel.receiveAsFlow().first().event as SfuMediaEvents.HiveConsumePeerAnswer

                    logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: Consumers created over DC $res")

                    // Each answer entry maps consumer id to its state; entries whose producer id
                    // was not in the request are skipped.
                    for ((consumerId, consumerState) in res.value) {

                        val producerMeta = publisherPeerIdProducerList[consumerState.producerId]
                            ?: // something went wrong here
                            continue

                        // Keyed by producer id, so two consumers for one producer leave only the
                        // last. Kind "video" maps to Video and any other string to Audio.
                        consumersMap[consumerState.producerId] = HiveConsumerStateObject(
                            consumerId = consumerId,
                            trackId = consumerState.trackId,
                            streamId = consumerState.streamId,
                            screenShare = producerMeta.screenShare,
                            paused = producerMeta.paused,
                            kind = if (producerMeta.kind == "video")
                                MediaStreamTrackKind.Video
                            else
                                MediaStreamTrackKind.Audio,
                            producingTransportId = producerMeta.producingTransportId,
                            producingPeerId = producerMeta.producingPeerId,
                            mimeType = producerMeta.mimeType
                        )
                    }

                    for ((producerId, consumerDetails) in consumersMap) {
                        val producerMeta = publisherPeerIdProducerList[producerId]
                        if (producerMeta == null) {
                            logger.traceError("unknown entry in create consumer response, producerId: $producerId")
                            return@withLock mutableListOf<CompletableDeferred<MediaConsumer>>()
                        }
                        val options = MediaConsumerCreationTaskOptions(
                            consumerId = consumerDetails.consumerId,
                            trackId = consumerDetails.trackId,
                            streamId = consumerDetails.streamId,
                            screenShare = consumerDetails.screenShare,
                            paused = consumerDetails.paused,
                            kind = consumerDetails.kind,
                            producingPeerId = producerMeta.producingPeerId,
                            producingTransportId = consumerDetails.producingTransportId,
                            mimeType = consumerDetails.mimeType,
                            producerId = producerId,
                            appData = mutableMapOf("screenShare" to consumerDetails.screenShare)
                        )
                        consumerTaskList.add(_consumerCreationTask(options))
                    }
                }

                // Asks for consumers, registers a creation task for each returned entry, and only
                // then renegotiates with the returned SDP. That order puts the handlers in place
                // before the renegotiated tracks come in.
                MediaNodeType.CF -> {

                    observer.emit(SfuMediaEmitData(SfuMediaEvents.ConsumePeer(producers)))
                    val data = externalObserver.first { it.event is SfuMediaEvents.CfConsumePeerAnswer }
                        .event as SfuMediaEvents.CfConsumePeerAnswer

                    for ((producerId, consumerDetails) in data.consumersMap) {
                        val options = MediaConsumerCreationTaskOptions(
                            consumerId = consumerDetails.consumerId,
                            trackId = consumerDetails.trackId,
                            streamId = consumerDetails.streamId,
                            screenShare = consumerDetails.screenShare,
                            paused = consumerDetails.paused,
                            kind = consumerDetails.kind,
                            producingPeerId = consumerDetails.producingPeerId,
                            producingTransportId = consumerDetails.producingTransportId,
                            mimeType = consumerDetails.mimeType,
                            producerId = producerId,
                            appData = mutableMapOf("screenShare" to consumerDetails.screenShare)
                        )
                        consumerTaskList.add(_consumerCreationTask(options))
                    }

                    observer.emit(SfuMediaEmitData(SfuMediaEvents.Renegotiate(data.sdp)))

                    val answer = externalObserver.first { it.event is SfuMediaEvents.RenegotiateAnswer }
                    // The renegotiation answer is only awaited and logged; nothing else is read
                    // from it.
                    logger.traceLog("DyteMediaClient: MediaTransport - ${sfu.name}: Renegotiate answer ${(answer.event as SfuMediaEvents.RenegotiateAnswer)}")
                }
            }

            consumerTaskList
        }
    }

    private fun _handleConsumer(consumer: MediaConsumer, scope: CoroutineScope) {
        consumer.observer.takeWhile { it.event is SfuMediaEvents.Close }.onEach {
            _consumers.remove(consumer.id)
            handler.mapMidTransceiver.remove(consumer.localId)
        }.launchIn(scope)
    }

    /**
     * Creates a deferred consumer and resolves it from one of three sources, checked in order: the
     * track pool by consumer id, a parked unknown track with the same key, or a handler registered
     * for a future track.
     */
    private suspend fun _consumerCreationTask(options: MediaConsumerCreationTaskOptions): CompletableDeferred<MediaConsumer> {
        val trackEventKey = options.streamId + ':' + options.kind.toString()
        val exception = HiveConsumerCreationTaskException(options = options)
        val defConsumer = CompletableDeferred<MediaConsumer>()

        // Fails the consumer if no matching track arrives within 5 seconds
        val timeoutTimer = coroutineScope.launch {
            delay(5000)
            // The isActive check stops a timer that was cancelled just as delay returned from
            // failing the deferred.
            if (isActive) {
                consumerTrackEvents.remove(trackEventKey)
                // timedOut lets callers tell a timeout apart from a null track. The same exception
                // carries the options that retryFailedConsumerCreationTasks reuses.
                exception.timedOut = true
                defConsumer.completeExceptionally(exception)
            }
        }

        // Cancels the timer first, so a late timeout cannot also fail a deferred that this handler
        // resolves.
        val consumeHandler: suspend (ConsumerTrackEvent) -> Unit = { trackEvent ->
            timeoutTimer.cancel()
            val track = trackEvent.track
            if (track == null) {
                // A track event without a track fails the deferred with timedOut still false.
                defConsumer.completeExceptionally(exception)
            } else {
                val consumer = MediaConsumer(
                    MediaInternalConsumerOptions(
                        id = options.consumerId,
                        localId = trackEvent.mid,
                        producerId = options.producerId,
                        track = track,
                        paused = options.paused,
                        appData = options.appData
                    ), coroutineScope, logger
                )
                // Stored under the server consumer id; the mid of the track event becomes the
                // consumer's localId.
                _consumers[consumer.id] = consumer
                _handleConsumer(consumer, coroutineScope)
                defConsumer.complete(consumer)
            }
        }

        return when (val track = consumerTrackPool[options.consumerId]) {
            null -> {
                when (val trackEvent = unknownTracksMap[trackEventKey]) {

                    null -> {
                        consumerTrackEvents[trackEventKey] = consumeHandler
                    }

                    else -> {

                        // Removed before the handler runs, so no other task can claim the same
                        // parked track.
                        unknownTracksMap.remove(trackEventKey)
                        consumeHandler(
                            ConsumerTrackEvent(
                                trackEvent.mid,
                                trackEvent.receiver,
                                trackEvent.track,
                                trackEvent.transceiver
                            )
                        )
                    }
                }
                defConsumer
            }

            else -> {
                // A pooled event lacking a track or a transceiver runs nothing and registers no
                // handler, so the five-second timer ends up failing the deferred.
                if (track.track != null && track.transceiver != null) {
                    consumeHandler(track)
                }
                defConsumer
            }
        }
    }

    @Suppress("KotlinConstantConditions")
    fun getConsumerSsrc(track: MediaStreamTrack?): Long? {
        var ssrc: Long? = null
        val parsed = SDPUtils.parse(handler.pc.remoteDescription?.sdp!!)

        for (m in parsed.media) {
            if (m.type == track?.kind.toString().lowercase()) {
                val ssrcLines = m.ssrcs?.filter { it.value.split(" ").contains(track?.id) }
                if (ssrcLines != null) {
                    for (ssrcLine in ssrcLines) {
                        ssrc = ssrcLine.id
                    }
                }
            }
        }
        return ssrc
    }

    /**
     * Builds the key from the first stream id for HIVE and ROOM_NODE, which needs at least one
     * stream, and from the mid for CF. It pools the event, then hands it to the waiting handler or
     * parks it.
     */
    private suspend fun _onTrack(event: TrackEvent) {
        val trackEventKey: String = when (sfu) {
            MediaNodeType.HIVE, MediaNodeType.ROOM_NODE -> {
                event.streams[0].id + ':' + event.track?.kind.toString()
            }

            MediaNodeType.CF -> {
                event.mid + ':' + event.track?.kind.toString()
            }
        }

        val id = event.track?.id
        // When the track ends, its pooled and parked entries are dropped so no later task can pick
        // up an ended track.
        event.track?.onEnded?.onEach {
            if (id != null) {
                consumerTrackPool.remove(id)
            }
            unknownTracksMap.remove(trackEventKey)
        }?.launchIn(coroutineScope)

        val trackEvent = ConsumerTrackEvent(
            mid = event.mid,
            receiver = event.receiver,
            track = event.track,
            transceiver = event.transceiver
        )

        // A track event without a track throws here; the event is pooled whether or not a handler
        // exists.
        consumerTrackPool[id!!] = trackEvent
        when (val take = consumerTrackEvents[trackEventKey]) {
            null -> {
                logger.traceWarning("DyteMediaClient: MediaTransport - ${sfu.name}: Track event handler not found for key = $trackEventKey")
                unknownTracksMap[trackEventKey] = event
            }

            else -> {
                // The handler is invoked before it is removed, so it is still registered while the
                // consumer is being built.
                take.invoke(trackEvent)
                consumerTrackEvents.remove(trackEventKey)
            }
        }
    }


    private suspend fun setRemoteDescription(sdp: SessionDescription) {
        handler.pc.setRemoteDescription(sdp)
    }

    private suspend fun setLocalDescription(sdp: SessionDescription) {
        handler.pc.setLocalDescription(sdp)
    }

    /**
     * Applies a remote offer, creates an answer, and rewrites every audio section's rtcp-fb list
     * before setting the result as the local description. The rewritten answer is returned.
     */
    suspend fun setRemoteOffer(offer: SessionDescription): SessionDescription {
        setRemoteDescription(offer)
        val ans = handler.pc.createAnswer(OfferAnswerOptions())

        val parsedSDP = SDPUtils.parse(ans.sdp)

        val updatedAnswer = SessionDescription(
            type = ans.type,
            sdp = SDPUtils.write(parsedSDP.apply {
                media = media.map {
                    if (it.type == "audio") {
                        it.apply {
                            // An existing list is emptied, so hasOpusNack is then false. Either
                            // way each audio section ends with exactly one rtcp-fb entry: nack on
                            // the chosen payload.
                            if (rtcpFb != null) {
                                rtcpFb = mutableListOf()
                            }
                            val hasOpusNack = rtcpFb?.any { it.type == "nack" } ?: false

                            // HIVE and ROOM_NODE parse the whole payload string, so it must be a
                            // single number, and "96 97" would throw NumberFormatException. CF
                            // takes the first of the list, so "96 97" gives 96.
                            val payload = when (sfu) {
                                MediaNodeType.HIVE, MediaNodeType.ROOM_NODE -> {
                                    it.payloads!!
                                }

                                MediaNodeType.CF -> {
                                    it.payloads!!.split(" ").first()
                                }
                            }.toInt(10)

                            val opusNack = RtcpFb(payload, "nack")

                            if (!hasOpusNack) {
                                if (rtcpFb == null) {
                                    rtcpFb = mutableListOf(opusNack)
                                } else {
                                    rtcpFb!!.add(opusNack)
                                }
                            }
                        }
                    } else {
                        it
                    }
                }.toMutableList()
            })
        )
        setLocalDescription(updatedAnswer)
        return updatedAnswer
    }

    /**
     * Returns false without sending when the "events" channel is not ready or the list is empty;
     * otherwise it returns the result of send. The payload looks like
     * {"producers":[{"producer_id":…,"publisher_id":…}]}.
     */
    private fun createConsumersOverDataChannel(producers: List<PeerProducerMeta>): Boolean {

        val channel = dataChannels["events"]

        if (channel == null) {
            logger.traceLog("createConsumersOverDataChannel: events datachannel not ready")
            return false
        }

        if (producers.isEmpty()) {
            logger.traceLog("createConsumersOverDataChannel: one of producer id or publisher id is required")
            return false
        }
        val producersPayload = buildJsonObject {
            put("producers", buildJsonArray {
                for (p in producers) {
                    addJsonObject {
                        put("producer_id", p.producerId)
                        put("publisher_id", p.producingPeerId)
                    }
                }
            })
        }

        logger.traceLog("createConsumersOverDataChannel: producersPayload: $producersPayload")

        // Tagged as a REQUEST with a freshly generated id.
        val req = DCMessage(
            "create_consumer",
            producersPayload
        ).withBolt(Bolt(DCMessage.generateId(), BoltSendType.REQUEST))

        logger.traceLog("createConsumersOverDataChannel: sending create_consumer request: $req")
        return channel.send(Json.encodeToString(DCMessage.serializer(), req).encodeToByteArray())
    }

    /**
     * Wraps the message as a RESPONSE carrying the caller's request id, and throws Error when no
     * channel has that label.
     */
    fun sendResponseOverDataChannel(label: String, id: String, message: DCMessage) {

        val channel = dataChannels[label] ?: throw Error("DataChannel not found")
        val dcMessage = message.withBolt(Bolt(id, BoltSendType.RESPONSE))
        val encodedDcMessage = Json.encodeToString(DCMessage.serializer(), dcMessage)

        // Large payloads are split into chunks to stay below the data channel message size limit
        val maxChunkSize = 16348
        // Lengths are counted in characters of the JSON string. Longer messages are cut into
        // pieces of 16148 characters, leaving 200 for the chunk wrapper. For example, 40000
        // characters give three chunks of 16148, 16148 and 7704, all sharing one random id, with
        // total 3 and index 0 to 2.
        if (encodedDcMessage.length > maxChunkSize) {
            val chunkSize = maxChunkSize - 200

            val payloadChunks = encodedDcMessage.chunked(chunkSize)

            val totalChunks = payloadChunks.size

            val messageId = UUIDUtils.getRandom()

            for ((index, chunkedMessage) in payloadChunks.withIndex()) {
                val serialized = DCMessageChunked(
                    id = messageId,
                    total = totalChunks,
                    index = index,
                    payload = chunkedMessage
                )
                val encoded = Json.encodeToString(DCMessageChunked.serializer(), serialized)
                channel.send(encoded.encodeToByteArray())
            }
        } else {
            channel.send(encodedDcMessage.encodeToByteArray())
        }
    }

    /**
     * Starts a new creation task, with its own five-second timer, for each failed task's options.
     * This runs outside consumerMutex, and the deferreds are returned in input order.
     */
    suspend fun retryFailedConsumerCreationTasks(tasks: List<HiveConsumerCreationTaskException>): List<CompletableDeferred<MediaConsumer>> {
        val retryTaskList: MutableList<CompletableDeferred<MediaConsumer>> = mutableListOf()
        for (task in tasks) {
            retryTaskList.add(_consumerCreationTask(task.options))
        }
        return retryTaskList
    }
}
