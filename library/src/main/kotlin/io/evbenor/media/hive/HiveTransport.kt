/*
 * Runs one WebRTC transport that either sends or receives media, driving a HiveUnifiedPlan handler
 * and exchanging signalling through two shared flows: requests go out on observer, and answers are
 * awaited on externalObserver. init() sets up the handler and starts the event collectors, and it
 * comes before connect(). connect() trades the handler's offer for an answer and waits on
 * isConnected. A sending transport creates producers one at a time under a mutex. A receiving
 * transport asks for consumer state and pairs each reply with its incoming track by a
 * "streamId:kind" key, whichever arrives first, within 5 seconds.
 */
package io.evbenor.media.hive

import io.evbenor.media.common.DCMessageChunked

import io.evbenor.media.handlers.sdp.RtcpFb
import io.evbenor.media.hive.handlers.HiveGenericHandlerResult
import io.evbenor.media.hive.handlers.HiveHandlerRunOptions
import io.evbenor.media.hive.handlers.HiveHandlerSendOptions
import io.evbenor.media.hive.handlers.HiveUnifiedPlan
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.exchange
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

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock


/**
 * Reason string passed to each producer and consumer that close() shuts down.
 */
const val REASON_TRANSPORT_CLOSED = "transport closed"

class HiveTransport(
    val options: HiveInternalTransportOptions,
    val coroutineScope: CoroutineScope,
    internal val logger: IMediaClientLogger
) {
    private val _id: String?

    val id: String?
        get() = _id

    /**
     * The backing field is lateinit, so reading serverId before it is set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _serverId: String
    var serverId: String
        get() = _serverId
        set(id) {
            _serverId = id
        }
    /**
     * HiveTransportInitCollector sets this on connection state changes, and close() clears it;
     * unlike isConnected, it can go back to false.
     */
    internal var _connected: Boolean = false

    val connected: Boolean
        get() = _connected

    /**
     * Awaited by connect(), produceInternal(), consumePeer() and consume(), which suspend until it
     * is completed and throw if it holds false. A deferred completes only once, so its first
     * result stays for good.
     */
    internal val _transportConnection: CompletableDeferred<Boolean>

    val isConnected: CompletableDeferred<Boolean>
        get() = _transportConnection

    /**
     * Only close() sets this here; once it is true, HiveTransportInitCollector stops forwarding
     * state changes and ICE candidates.
     */
    internal var _closed: Boolean
    val closed: Boolean
        get() = _closed

    private val _direction: RtpTransceiverDirection

    val direction: RtpTransceiverDirection
        get() = _direction

    /**
     * Created with the object but configured only when init() runs.
     */
    internal var _handler: HiveUnifiedPlan

    val handler: HiveUnifiedPlan
        get() = _handler

    /**
     * Starts at New; HiveTransportInitCollector replaces it only when a reported state differs
     * from the current one.
     */
    internal var _connectionState: HiveConnectionState

    val connectionState: HiveConnectionState
        get() = _connectionState

    /**
     * A parallelism of 1 means coroutines on this dispatcher, and so on limitedScope, run one at a
     * time even though they share the Default pool.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val limitedDispatcher = Dispatchers.Default.limitedParallelism(1)

    @OptIn(ExperimentalCoroutinesApi::class)
    val limitedScope = CoroutineScope(limitedDispatcher)
    /**
     * With no replay and no buffer, emit suspends until every current subscriber has taken the
     * value, and a value emitted with no subscriber is dropped.
     */
    val observer = MutableSharedFlow<HiveEmitData>()
    /**
     * Carries the answers that request() waits for.
     */
    val externalObserver = MutableSharedFlow<HiveEmitData>()

    private var _producers: MutableMap<String, HiveProducer>

    internal var _consumers: MutableMap<String, HiveConsumer>

    /**
     * Looked up by consumer id in _consumerCreationTask, and emptied by track id when a track ends
     * or by close().
     */
    private val consumerTrackPool: MutableMap<String, ConsumerTrackEvent>

    /**
     * Pending track handlers keyed "streamId:kind"; _consumerCreationTask adds them, and they are
     * removed when _onTrack uses one or the 5 second timeout fires.
     */
    private var consumerTrackEvents: MutableMap<String, suspend (ConsumerTrackEvent) -> Unit>

    /**
     * Track events that arrived before any consumer asked for their key; a later event with the
     * same key overwrites the earlier one.
     */
    private var unknownTracksMap: MutableMap<String, TrackEvent>

    private val _appData: Map<String, Any?>

    val appData: Map<String, Any?>
        get() = _appData


    /**
     * Chunks received so far, keyed by message id; HiveTransportInitCollector removes a list once
     * it holds as many chunks as the message's count.
     */
    internal var dataChannelCache: MutableMap<String, MutableList<DCMessageChunked>>
    /**
     * Keyed by label and filled only when a channel delivers a message through
     * HiveTransportInitCollector, so getDataChannel returns null for a label no message has come
     * in on.
     */
    internal var _dataChannels: MutableMap<String, DataChannel>

    val dataChannels: Map<String, DataChannel>
        get() = _dataChannels

    private val producerMutex = Mutex()

    fun getDataChannel(label: String): DataChannel? {
        return _dataChannels[label]
    }

    init {
        this.consumerTrackEvents = mutableMapOf()
        this.consumerTrackPool = mutableMapOf()
        this._dataChannels = mutableMapOf()
        this.dataChannelCache = mutableMapOf()
        this._appData = options.appData ?: emptyMap()
        this.unknownTracksMap = mutableMapOf()
        this._producers = mutableMapOf()
        this._consumers = mutableMapOf()
        this._closed = false
        this._connected = false
        this._transportConnection = CompletableDeferred()
        this._id = options.id
        this._connectionState = HiveConnectionState.New
        this._direction = options.direction
        this._handler = HiveUnifiedPlan(coroutineScope, logger)
    }

    /**
     * Hands the options and a HiveTransportInitOnTrack for this transport to the handler, then
     * starts the two collectors. Each further call would start another pair of collectors.
     */
    suspend fun init() {
        _handler.init(
            HiveHandlerRunOptions(
                direction = options.direction,
                iceServers = options.iceServers,
                iceTransportPolicy = options.iceTransportPolicy,
                additionalSettings = options.additionalSettings,
                proprietaryConstraints = options.proprietaryConstraints,
                HiveTransportInitOnTrack(this)
            )
        )
        // These collectors live as long as coroutineScope, not as long as this transport.
        // They subscribe before init() returns, so no event of the connection is missed.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            _handler.observer.collect(HiveTransportInitCollector(this@HiveTransport))
        }
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            observer.collect(HiveTransportConnectionCollector(this@HiveTransport))
        }
    }

    suspend fun close() {
        // A second call returns at once because _closed is already true.
        if (_closed) return
        logger.traceLog("DyteMediaClient: HiveTransport: close()")
        // The flags are set before the handler closes, so HiveTransportInitCollector, which checks
        // _closed, stops forwarding state changes and ICE candidates raised during teardown.
        _connected = false
        _closed = true
        _handler.close()
        // Iterates over a copy because closing a producer or consumer can remove it from these
        // maps through _handleProducer or _handleConsumer.
        for (producer in _producers.values.toList()) producer.close(REASON_TRANSPORT_CLOSED)
        _producers.clear()
        for (consumer in _consumers.values.toList()) consumer.close(REASON_TRANSPORT_CLOSED)
        _consumers.clear()
        consumerTrackPool.clear()
        consumerTrackEvents.clear()
        // Emitted after all cleanup, so collectors of observer see a transport that is already
        // emptied and closed.
        observer.emit(HiveEmitData("close"))
    }

    suspend fun getStats(): RtcStatsReport {
        if (_closed) throw IllegalStateException("closed")
        return _handler.getTransportStats()
    }

    /**
     * Sends the handler's offer in a "connect" request and passes the answer to the handler's
     * callback. It then waits until isConnected completes.
     */
    suspend fun connect() {
        logger.traceLog("DyteMediaClient: Connecting hive transport: $id")
        try {
            val connectResult = _handler.connect();
            val res = request(HiveEmitData("connect", connectResult.offerSdp)) { ReturnConnectEventFilter()(it) }
            connectResult.callback(res.data as SessionDescription)
            val connectedOk = isConnected.await();
            if (!connectedOk) {
                // Only kotlin.Error is caught and logged below; other exceptions, such as a failed
                // cast of the answer, pass through without a log line.
                throw Error("Ice Connection Failed")
            }
        } catch (err: Error) {
            logger.traceLog("DyteMediaClient: HiveTransport: Failed to connect - $err")
            throw err
        }
    }

    /**
     * Both this and updateIceServers throw after close(); otherwise they pass straight to the
     * handler.
     */
    suspend fun restartIce(): HiveGenericHandlerResult {
        logger.traceLog("DyteMediaClient: HiveTransport: restartIce()")
        if (_closed) throw IllegalStateException("closed")
        return _handler.restartIce()
    }

    suspend fun updateIceServers(iceServers: List<IceServer>) {
        logger.traceLog("DyteMediaClient: HiveTransport: updateIceServers()")
        if (_closed) throw IllegalStateException("closed")
        _handler.updateIceServers(iceServers)
    }

    /**
     * Emits a request on observer and waits for the first answer on externalObserver that the
     * filter accepts.
     */
    private suspend fun request(event: HiveEmitData, isAnswer: suspend (HiveEmitData) -> Boolean): HiveEmitData =
        observer.exchange(event, externalObserver, isAnswer)

    /**
     * Collects until the producer's flow ends or the coroutine is cancelled, so it needs its own
     * coroutine; a "close" event drops the producer from the map.
     */
    internal suspend fun _handleProducer(producer: HiveProducer) {
        producer.observer.collect {
            when(it.eventName) {
                "close" -> _producers.remove(producer.id)
                else -> {}
            }
        }
    }

    /**
     * The mutex is held for the whole negotiation, so one call's send, request and answer callback
     * all finish before the next call starts.
     */
    suspend fun produce(options: HiveProducerOptions): HiveProducer {
        return producerMutex.withLock {
            produceInternal(options)
        }
    }

    /**
     * Checks run in this order: missing track, wrong direction, ended track, then a wait for the
     * connection.
     */
    suspend fun produceInternal(options: HiveProducerOptions): HiveProducer {
        val track = options.track;
        if (track == null) {
            throw Error("TypeError: Missing Track")
        } else {
            if (_direction != RtpTransceiverDirection.SendOnly) {
                throw UnsupportedOperationException("Not a sending transport")
            } else {
                if(track.readyState is MediaStreamTrackState.Ended) {
                    throw IllegalStateException("Track ended")
                } else {
                    val connectedOk = isConnected.await();
                    if (!connectedOk) {
                        throw Error("Transport not connected")
                    } else {
                        // A screenShare value in appData that is not a Boolean counts as false.
                        // The result supplies the offer and ssrc used below, and a callback that
                        // takes the answer and returns the local id.
                        val res = handler.send(
                            HiveHandlerSendOptions(
                                track = track,
                                stream = options.stream,
                                screenShare = options.appData?.get("screenShare") as? Boolean
                                    ?: false,
                                encodings = options.encodings ?: emptyList(),
                                codecOptions = options.codecOptions
                            )
                        )
                        // The reply must be a map with an "answer" SessionDescription and a
                        // "producerId" String, or the casts throw. For paused: with
                        // disableTrackOnPause null and a disabled track it is true; with
                        // disableTrackOnPause false it is false whatever the track says.
                        val data = request(HiveEmitData("produce", mapOf(
                            "offer" to res.offerSdp,
                            "kind" to track.kind,
                            "paused" to ((options.disableTrackOnPause ?: true) && !track.enabled),
                            "appData" to options.appData
                        )), returnProduceEventFilter).data as Map<String, Any>
                        val answer = data["answer"] as SessionDescription;
                        val producerId = data["producerId"] as String;

                        val localId = res.callback(answer) as String;

                        // Unset options fall back to stopTracks true, disableTrackOnPause true and
                        // zeroRtpOnPause false, the same disableTrackOnPause default used for
                        // paused above.
                        val producer = HiveProducer(
                            options = HiveInternalProducerOptions(
                                id = producerId,
                                localId = localId,
                                track = track,
                                stopTracks = options.stopTracks ?: true,
                                disableTrackOnPause = options.disableTrackOnPause ?: true,
                                zeroRtpOnPause = options.zeroRtpOnPause ?: false,
                                appData = options.appData ?: emptyMap(),
                                handler = handler,
                                ssrc = res.ssrc
                            ), coroutineScope, logger
                        )
                        logger.traceLog("DyteMediaClient: HiveTransport: ${producer.kind} producer created ${producer.id}")
                        // Registered before the runner starts and before "newproducer" is emitted,
                        // so the producer is already in the map when either of them sees it.
                        this._producers[producerId] = producer
                        // UNDISPATCHED runs the runner on this thread up to its first suspension
                        // before produceInternal continues.
                        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                            HiveTransportProduceRunner(this@HiveTransport, producer).run()
                        }
                        observer.emit(HiveEmitData("newproducer", producer))
                        return producer;
                    }
                }
            }
        }
    }

    /**
     * Sends one "consumePeer" request and turns each reply entry, keyed by producer id, into a
     * pending consumer; an empty reply gives an empty list. Each deferred completes when its track
     * arrives or fails after 5 seconds.
     */
    suspend fun consumePeer(producingPeerId: String, appData: Map<String, Any>): List<CompletableDeferred<HiveConsumer>> {
        logger.traceLog("DyteMediaClient: HiveTransport: consumePeer() with producingPeerId = $producingPeerId")
        if (_closed) {
            throw IllegalStateException("closed");
        } else {
            if (_direction != RtpTransceiverDirection.RecvOnly) {
                throw UnsupportedOperationException("Not a receiving transport")
            } else {
                val connectedOk = isConnected.await();
                if (!connectedOk) {
                    throw Error("Transport not connected")
                } else {
                    val deferredConsumers = mutableListOf<CompletableDeferred<HiveConsumer>>()
                    val consumers = request(HiveEmitData("consumePeer", producingPeerId)) {
                        ReturnConsumePeerEventFilter()(it)
                    }.data as Map<String, HiveConsumerStateObject>;
                    for ((producerId, consumerObject) in consumers) {
                        // Each task gets its own copy of appData, so a change in one consumer's
                        // map does not show in another's.
                        deferredConsumers.add(
                            _consumerCreationTask(HiveConsumerCreationTaskOptions(
                                consumerObject.consumerId,
                                consumerObject.trackId,
                                consumerObject.streamId,
                                consumerObject.screenShare,
                                consumerObject.paused,
                                consumerObject.kind,
                                producerId,
                                producingPeerId,
                                appData.toMutableMap()
                            ))
                        );
                    }
                    return deferredConsumers;
                }
            }
        }
    }

    /**
     * Works like consumePeer for a single producer. options.appData must be non-null; otherwise
     * the !! below throws, and since that is not a kotlin.Error it skips the log.
     */
    suspend fun consume(options: HiveConsumerOptions): CompletableDeferred<HiveConsumer> {
        logger.traceLog("DyteMediaClient: HiveTransport: consume() with producingPeerId = ${options.producingPeerId}")
        if (_closed) {
            throw IllegalStateException("closed");
        } else {
            if (_direction != RtpTransceiverDirection.RecvOnly) {
                throw UnsupportedOperationException("Not a receiving transport")
            } else {
                val connectedOk = isConnected.await();
                if (!connectedOk) {
                    throw Error("Transport not connected")
                } else {
                    try {
                        val consumerObject = request(
                            HiveEmitData(
                                "consume", mapOf(
                                    "producerId" to options.producerId,
                                    "producingPeerId" to options.producingPeerId
                                )
                            )
                        ) { ReturnConsumeEventFilter()(it) }.data as HiveConsumerStateObject;
                        return _consumerCreationTask(HiveConsumerCreationTaskOptions(
                            consumerObject.consumerId,
                            consumerObject.trackId,
                            consumerObject.streamId,
                            consumerObject.screenShare,
                            consumerObject.paused,
                            consumerObject.kind,
                            options.producerId,
                            options.producingPeerId,
                            options.appData!!.toMutableMap()
                        ))
                    } catch (err: Error) {
                        logger.traceLog("DyteMediaClient: HiveTransport: Consume failed with error = $err")
                        throw err;
                    }
                }
            }
        }
    }

    /**
     * Collection runs in the scope passed in rather than the transport's own, so it ends when that
     * scope is cancelled.
     */
    internal fun _handleConsumer(consumer: HiveConsumer, coroutineScope: CoroutineScope) {
        // Removes the consumer and its mid mapping for each close event.
        consumer.observer
            .filter { ConsumerCloseEventFilter()(it) }
            .onEach {
                _consumers.remove(consumer.id)
                handler.mapMidTransceiver.remove(consumer.localId)
            }.launchIn(coroutineScope)
    }

    /**
     * Pairs a consumer reply with its track by taking the first route that applies: a pooled event
     * for the consumer id, a track that already arrived unclaimed under the key, or else a handler
     * left for _onTrack.
     */
    private suspend fun _consumerCreationTask(
        options: HiveConsumerCreationTaskOptions
    ): CompletableDeferred<HiveConsumer> {
        // Built the same way as in _onTrack; for example, stream "s1" and a kind that prints as
        // "video" give "s1:video".
        val key = options.streamId + ":" + options.kind;
        // The timeout and the handler receive this same error object. Its options let
        // retryFailedConsumerCreationTasks start the task again.
        val error = HiveConsumerCreationTaskException(options)
        val deferredConsumer = CompletableDeferred<HiveConsumer>();

        // After 5000 ms this drops the pending handler and fails the deferred with isTimedOut set;
        // if the deferred has already completed, completeExceptionally has no effect on it.
        val timeout = coroutineScope.launch {
            delay(5000)
            if (isActive) {
                consumerTrackEvents.remove(key);
                error.isTimedOut = true
                deferredConsumer.completeExceptionally(error);
            }
        }

        // The handler receives the timeout job and the deferred together with this transport.
        val handler = ConsumerTrackEventHandler(timeout, deferredConsumer, error, this, options)::invoke;

        val maybeTrackEvent = consumerTrackPool[options.consumerId]
        // A pooled event missing its track or transceiver is not used, which leaves the deferred
        // to the timeout.
        if (maybeTrackEvent != null) {
            if (maybeTrackEvent.track != null && maybeTrackEvent.transceiver != null) {
                handler(maybeTrackEvent)
            }
        } else {
            val unknownTrackEvent = unknownTracksMap[key];
            if (unknownTrackEvent != null) {
                unknownTracksMap.remove(key);
                handler(ConsumerTrackEvent(unknownTrackEvent.track, unknownTrackEvent.transceiver))
            } else {
                // A later request for the same key replaces this handler, leaving the earlier one
                // to fail by timeout.
                consumerTrackEvents[key] = handler
            }
        }

        return deferredConsumer
    }

    /**
     * Reads the remote description. Among media sections whose type equals the track kind in lower
     * case, the first ssrc entry whose space-separated value contains the track id wins. A null
     * track gives the kind "null", which matches nothing, so the result is null. A missing remote
     * description throws.
     */
    internal fun getConsumerSsrc(track: MediaStreamTrack?): Long? {
        var ssrc: Long?  = null;
        val remoteSdp = _handler.pc.remoteDescription?.sdp
        val sdpObj = SDPUtils.parse(remoteSdp!!)
        sdpObj.media.map {
            if (it.type == track?.kind.toString().lowercase()) {
                it.ssrcs?.map { ssrcObj ->
                    if ((ssrcObj.value.split(" ")).contains(track?.id)) {
                        // found ssrc; the first is the media one, an RTX one follows
                        ssrc = ssrc ?: ssrcObj.id
                    }
                }
            }
        }

        return ssrc
    }

    /**
     * Matches an incoming track with a pending consumer by "streamId:kind"; the event must carry
     * at least one stream. If no handler is waiting, the event is kept in unknownTracksMap for a
     * later _consumerCreationTask.
     */
    internal suspend fun _onTrack(event: TrackEvent) {
        val streamId = event.streams[0].id;
        val track = event.track;
        val key = streamId + ":" + track?.kind;

        val onEndedKey = event.track?.id;

        // When a track ends, the pool entry under its track id is removed.
        track?.onEnded?.onEach {
            consumerTrackPool.remove(onEndedKey)
        }?.launchIn(coroutineScope)

        val handler = consumerTrackEvents[key]

        if (handler != null) {
            handler(ConsumerTrackEvent(event.track, event.transceiver))
            consumerTrackEvents.remove(key)
        } else {
            logger.traceWarning("DyteMediaClient: HiveTransport: Track event handler not found for key = $key")
            unknownTracksMap[key] = event;
        }
    }

    private suspend fun setRemoteDescription(sdp: SessionDescription) {
        _handler.pc.setRemoteDescription(sdp)
    }

    private suspend fun setLocalDescription(sdp: SessionDescription) {
        _handler.pc.setLocalDescription(sdp)
    }

    /**
     * Applies a remote offer, answers it and sets the rewritten answer locally, returning that
     * same answer for the caller to send back.
     */
    suspend fun setRemoteOffer(offer: SessionDescription): SessionDescription {
        setRemoteDescription(offer);
        val ans = _handler.pc.createAnswer(OfferAnswerOptions());

        val parsedSDP = SDPUtils.parse(ans.sdp)
        parsedSDP.media = parsedSDP.media.map {
            if (it.type == "audio") {
                // An existing list is emptied first, so after this block each audio section has
                // exactly one rtcp-fb entry, nack for its payload; for example, a section that
                // listed two feedback types ends with only the nack entry.
                if (it.rtcpFb != null) {
                    it.rtcpFb = mutableListOf()
                }

                // add a nack rtcp-fb for the audio payload if not present
                val hasNack = it.rtcpFb?.any { fb -> fb.type == "nack" }

                // payloads must be present and convertible by toInt(), or this throws before any
                // description is set locally.
                val payloads = it.payloads!!
                val rtcpFb = RtcpFb(payloads.toInt(), "nack")
                if (hasNack != true) {
                    if (it.rtcpFb == null) {
                        it.rtcpFb = mutableListOf(rtcpFb)
                    } else {
                        it.rtcpFb!!.add(rtcpFb)
                    }
                }

            }
            it
        }.toMutableList()

        val answerWithNack = SessionDescription(ans.type, SDPUtils.write(parsedSDP))

        setLocalDescription(answerWithNack)
        return answerWithNack
    }

    /**
     * Starts a new creation task with a fresh 5 second limit for each failed task's saved options;
     * results come back in the same order.
     */
    suspend fun retryFailedConsumerCreationTasks(tasks: List<HiveConsumerCreationTaskException>): List<CompletableDeferred<HiveConsumer>> {
        val deferredConsumers = mutableListOf<CompletableDeferred<HiveConsumer>>();
        for (task in tasks) {
            deferredConsumers.add(_consumerCreationTask(task.options))
        }
        return deferredConsumers;
    }
}
