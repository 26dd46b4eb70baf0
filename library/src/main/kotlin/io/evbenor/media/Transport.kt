/*
 * Wraps a WebRTC handler so that a send transport can turn local tracks into producers and a
 * receive transport can turn remote RTP parameters into consumers. Construction creates the
 * handler, runs it synchronously, and then starts a coroutine that feeds the handler's observer
 * events to HandlerEventCollector. produce and consume each take transportMutex, so only one of
 * them runs at a time. produce passes a "produce" event to exchange together with
 * externalObserver, and takes the producer id from the reply. Every producer and consumer is
 * stored by id, given its own collecting coroutine, and sent transportClosed when close() runs.
 */
package io.evbenor.media

import io.evbenor.media.handlers.HandlerInterface
import io.evbenor.media.handlers.HandlerReceiveOptions
import io.evbenor.media.handlers.HandlerRunOptions
import io.evbenor.media.handlers.HandlerSendOptions
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.exchange
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.RtcStatsReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The constructor parameters stay public and mutable, but init copies id, direction,
 * extendedRtpCapabilities and canProduceByKind into private fields, and the checks read those
 * copies; reassigning direction later does not change what produce or consume accept.
 */
class Transport(
    var direction: Direction,
    var id: String,
    var iceParameters: IceParameters,
    var iceCandidates: List<IceCandidate>,
    var dtlsParameters: DtlsParameters,
    var sctpParameters: SctpParameters? = null,
    val iceServers: List<IceServer> = emptyList(),
    var iceTransportPolicy: IceTransportPolicy? = null,
    var additionalSettings: MutableMap<String, Any> = mutableMapOf(),
    val proprietaryConstraints: Map<String, Any> = emptyMap(),
    val appData: Map<String, Any> = emptyMap(),
    var extendedRtpCapabilities: ExtendedRtpCapabilities? = null,
    var canProduceByKind: CanProduceByKind,
    var producerCallback: ((Any) -> Unit)? = null,
    var consumerCallback: ((Any, Any) -> Unit)? = null,
    internal var logger: IMediaClientLogger
) {
    private var _id: String? = null

    // Closed flag
    internal var _closed: Boolean = false

    // Direction
    private var _direction: Direction? = null

    // Extended RTP capabilities
    private var _extendedRtpCapabilities: ExtendedRtpCapabilities? = null

    // Whether we can produce audio/video based on computed extended RTP capabilities
    private var _canProduceByKind: CanProduceByKind? = null

    // SCTP max message size if enabled
    private var _maxSctpMessageSize: Int? = null

    // Handler
    internal var _handler: HandlerInterface? = null

    // Connection state
    internal var _connectionState: String = "new"

    // App custom data
    private var _appData: Map<String, Any>? = emptyMap()

    // Map of Producers indexed by id
    internal var _producers: MutableMap<String, Producer> = mutableMapOf()

    // Map of Consumers indexed by id
    internal var _consumers: MutableMap<String, Consumer> = mutableMapOf()

    private var _probatorConsumerCreated: Boolean = false

    /**
     * limitedParallelism(1) gives a view of the Default pool that runs at most one task at a time.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    internal val transportMutex = Mutex()

    // Observer instance
    val observer: MutableSharedFlow<EmitData> = MutableSharedFlow()
    /**
     * produce passes this flow to exchange as the source of the reply that carries the server-side
     * producerId.
     */
    val externalObserver: MutableSharedFlow<EmitData> = MutableSharedFlow()


    /**
     * The order matters here: the handler must be created and its run finished before
     * _handleHandler starts collecting its observer. runBlocking holds the constructing thread
     * until run returns.
     */
    init {
        _id = id
        _direction = direction
        _extendedRtpCapabilities = extendedRtpCapabilities
        _canProduceByKind = canProduceByKind
        _maxSctpMessageSize = sctpParameters?.maxMessageSize
        // iceServers and iceTransportPolicy go to the handler as separate HandlerRunOptions
        // fields, so these keys are taken out of the extra settings map, which the caller owns and
        // which is changed in place.
        additionalSettings.remove("iceServers")
        additionalSettings.remove("iceTransportPolicy")
        additionalSettings.remove("bundlePolicy")
        additionalSettings.remove("bundlePolicy")
        additionalSettings.remove("sdpSemantics")
        _handler = HandlerInterface.handlerFactory(logger)
        runBlocking {
            _handler!!.run(
                HandlerRunOptions(
                    direction,
                    iceParameters,
                    iceCandidates,
                    dtlsParameters,
                    sctpParameters,
                    iceServers,
                    iceTransportPolicy,
                    additionalSettings,
                    proprietaryConstraints,
                    extendedRtpCapabilities
                )
            )
        }
        _appData = appData
        // With UNDISPATCHED, collection starts on the calling thread and runs until its first
        // suspension, so it is in place before the constructor returns; the Deferred is not
        // stored.
        CoroutineScope(Dispatchers.Default).async(start = CoroutineStart.UNDISPATCHED) { _handleHandler() }

    }

    val closed: Boolean
        get() = _closed

    /**
     * Initializers and init blocks run in declaration order, so this sees the handler created in
     * init; moved above the init block it would capture null.
     */
    val handler: HandlerInterface? = _handler

    val connectionState: String
        get() = _connectionState

    /**
     * collect suspends as long as the handler's flow keeps emitting, and passes each event to a
     * HandlerEventCollector bound to this transport.
     */
    suspend fun _handleHandler() {
        _handler!!.observer.collect(HandlerEventCollector(this))
    }


    /**
     * Repeated calls return at once because _closed is set before any suspending call. The
     * producer and consumer maps are copied first, so the loops do not walk a live map that
     * transportClosed might change. The maps themselves are not cleared here.
     */
    suspend fun close() {
        if (_closed) {
            return
        }
        logger.traceLog("MEDIASOUP: Transport: close()")

        _closed = true

        _handler?.close()

        // Close every Producer.

        val producersList = _producers.values.toList()
        producersList.forEach {
            it.transportClosed()
        }


        // Close every Consumer.

        val consumersList = _consumers.values.toList()
        consumersList.forEach {
            it.transportClosed()
        }


        // Emit observer event.
        observer.emit(
            EmitData("close")
        )
    }

    /**
     * Throws on a closed transport; otherwise the handler's transport-level stats are returned as
     * they are.
     */
    suspend fun getStats(): List<RtcStatsReport> {
        if (_closed) throw Exception("closed")
        return _handler!!.getTransportStats()
    }

    /**
     * After the closed check the call is forwarded with a safe call, so it does nothing when
     * _handler is null.
     */
    suspend fun restartIce(iceParameters: IceParameters) {
        logger.traceLog("MEDIASOUP: Transport: restartIce()")
        if (_closed) throw Exception("closed")
        else if (iceParameters == null) throw Exception("missing iceParameters");
        _handler?.restartIce(iceParameters)

    }

    /**
     * Passes the new server list straight to the handler; the iceServers property set at
     * construction is not updated.
     */
    suspend fun updateIceServers(iceServers: List<IceServer>) {
        logger.traceLog("MEDIASOUP: Transport: updateIceServers()")
        if (_closed) throw Exception("closed")
        else if (iceParameters == null) throw Exception("missing iceServers");
        _handler?.updateIceServers(iceServers)
    }

    /**
     * Each producer gets its own coroutine that runs a ProducerCollectJob bound to this transport.
     */
    private fun _handleProducer(producer: Producer) {
        CoroutineScope(Dispatchers.Default).async(start = CoroutineStart.UNDISPATCHED) {
            ProducerCollectJob(producer, this@Transport).run()
        }
    }

    /**
     * Each consumer gets its own coroutine running handleConsumer, started right away in the same
     * way as producers.
     */
    private fun _handleConsumer(consumer: Consumer) {
        CoroutineScope(Dispatchers.Default).async(start = CoroutineStart.UNDISPATCHED) { handleConsumer(consumer) }
    }


    /**
     * Taking the lock serializes the whole produce flow, including the wait for the signalling
     * reply, against other produce and consume calls.
     */
    private suspend fun _produce(arguments: ProduceArguments): Producer {
        return transportMutex.withLock {
            __produce(arguments)
        }

    }

    /**
     * The inner try undoes a successful handler.send by calling stopSending; the outer try stops
     * the track when stopTracks is set. Any failure after send therefore triggers both, in that
     * order, and the error is rethrown.
     */
    private suspend fun __produce(arguments: ProduceArguments): Producer {
        try {
            var encodings: MutableList<CommonRtpEncodingParameters> = ArrayList()
            // Null or empty encodings both leave an empty list. Otherwise each entry is rebuilt
            // with only six fields: two input encodings give two new ones with the same active,
            // scale, bitrate, framerate and priority values, and any other field is dropped.
            if (arguments.encodings?.isEmpty() == true) {
                encodings = ArrayList()
            } else if (arguments.encodings?.isNotEmpty() == true) {
                arguments.encodings?.forEach { item ->
                    val normalizedEncoding = CommonRtpEncodingParameters()
                    normalizedEncoding.active = true
                    normalizedEncoding.active = item.active
                    normalizedEncoding.scaleResolutionDownBy = item.scaleResolutionDownBy
                    normalizedEncoding.maxBitrateBps = item.maxBitrateBps
                    normalizedEncoding.maxFramerate = item.maxFramerate
                    normalizedEncoding.bitratePriority = item.bitratePriority
                    normalizedEncoding.networkPriority = item.networkPriority
                    encodings.add(normalizedEncoding)
                }
            }

            // The send result provides the localId, rtpSender and rtpParameters that the Producer
            // is built from.
            val sendResult = _handler!!.send(
                HandlerSendOptions(
                    arguments.track,
                    encodings,
                    arguments.codecOptions,
                    arguments.codec,
                    arguments.stream,
                )
            )
            try {
                // If validation throws, the inner catch stops sending on this localId before the
                // error goes up.
                Ortc.validateRtpParameters(sendResult.rtpParameters)
                // Wait for the signalling layer to report the server-side producer id
                val returnData = observer.exchange(
                    EmitData(
                        "produce", mapOf(
                            "kind" to arguments.track.kind,
                            "rtpParameters" to sendResult.rtpParameters,
                            "appData" to arguments.appData,
                        )
                    ),
                    externalObserver,
                    ReturnProduceFilter()
                )
                // If the reply has no producerId, the cast of null to String throws, which also
                // reaches the inner catch.
                val id = (returnData.data as Map<Any, Any>)["producerId"] as String

                val producer = Producer(
                    id = id,
                    localID = sendResult.localId,
                    rtpSender = sendResult.rtpSender,
                    track = arguments.track,
                    rtpParameters = sendResult.rtpParameters,
                    stopTracks = arguments.stopTracks,
                    disableTrackOnPause = arguments.disableTrackOnPause,
                    zeroRtpOnPause = arguments.zeroRtpOnPause,
                    appData = arguments.appData,
                    stream = arguments.stream,
                    source = arguments.source,
                    logger = logger,
                    handler = _handler!!,
                )
                // The producer is registered before its job and event start, so a concurrent
                // close() can reach it.
                _producers[producer.id] = producer
                _handleProducer(producer = producer)
                observer.emit(
                    EmitData(
                        "newProducer", mapOf(
                            "producer" to producer
                        )
                    )
                )
                // The callback runs after the newProducer event; an exception thrown from it also
                // reaches the inner catch, which calls stopSending.
                producerCallback?.invoke(producer)

                return producer
            } catch (error: Exception) {
                _handler!!.stopSending(sendResult.localId)
                throw error
            }
        } catch (error: Exception) {
            // Errors from stopping the track are swallowed so that the original error is the one
            // rethrown.
            if (arguments.stopTracks) try {
                arguments.track.stop()
            } catch (stopError: Exception) {
            }
            throw error
        }
    }

    /**
     * Validation happens before any lock is taken. A recv transport throws "Not a sending
     * transport", and a kind that canProduceByKind rejects throws "cannot produce" followed by the
     * kind.
     */
    suspend fun produce(
        track: MediaStreamTrack,
        stream: MediaStream,
        encodings: List<CommonRtpEncodingParameters> = emptyList(),
        codecOptions: ProducerCodecOptions? = null,
        codec: LocalRtpCodecParameters? = null,
        stopTracks: Boolean = true,
        disableTrackOnPause: Boolean = true,
        zeroRtpOnPause: Boolean = false,
        appData: Map<String, Any> = emptyMap(),
        source: String
    ): Producer {
        logger.traceLog("MEDIASOUP: Transport: produce() [track:" + track)

        // _canProduceByKind is copied from a non-null constructor parameter, so the !! on the next
        // check depends on nothing but that copy.
        if (_direction != Direction.send) throw Exception("Not a sending transport");
        else if (track.kind == null || !_canProduceByKind?.canIt(RTCRtpMediaType.fromString(track.kind.toString()))!!) {
            throw Exception("cannot produce " + track.kind);

        }

        val arguments = ProduceArguments(
            track,
            stream,
            encodings,
            codecOptions,
            codec,
            stopTracks,
            disableTrackOnPause,
            zeroRtpOnPause,
            appData,
            source,
        )
        return _produce(arguments)

    }

    private suspend fun _consume(args: ConsumeArguments): Consumer {
        return transportMutex.withLock {
            __consume(args)
        }
    }

    /**
     * Ortc.canReceive checks the remote parameters against the extended capabilities computed at
     * construction; when it returns false no receiver is created.
     */
    suspend fun __consume(arguments: ConsumeArguments): Consumer {
        val canConsume = Ortc.canReceive(arguments.rtpParameters, _extendedRtpCapabilities)
        if (canConsume) {
            val receiveResult = _handler!!.receive(
                HandlerReceiveOptions(
                    arguments.id, arguments.kind, arguments.rtpParameters
                )
            )
            val consumer = Consumer(
                id = arguments.id,
                localID = receiveResult.localId,
                producerID = arguments.producerId,
                rtpReceiver = receiveResult.rtpReceiver,
                track = receiveResult.track,
                rtpParameters = arguments.rtpParameters,
                appData = arguments.appData,
                stream = receiveResult.stream,
                peerID = arguments.peerId,
                logger = logger,
                handler = _handler!!
            )
            // The consumer is stored under the server-given id, not under the handler's localId.
            _consumers[consumer.id] = consumer
            _handleConsumer(consumer = consumer)
            // The event name is spelled "newconsumer", while produce uses "newProducer"; listeners
            // must match each string exactly.
            observer.emit(
                EmitData(
                    "newconsumer", mapOf(
                        "consumer" to consumer
                    )
                )
            )

            return consumer

        } else {
            throw Exception("Cannot consume this Consumer")

        }
    }

    /**
     * Only audio and video kinds pass, compared by identity. The accept callback is only packed
     * into ConsumeArguments and is not invoked here.
     */
    suspend fun consume(
        id: String,
        producerId: String,
        peerId: String,
        kind: RTCRtpMediaType,
        rtpParameters: LocalRtpParameters,
        appData: Map<String, Any> = emptyMap(),
        accept: ((Any?, Any?) -> Unit)? = null
    ): Consumer {
        logger.traceLog("MEDIASOUP: Transport: consume()")
        if (_closed) throw Exception("closed");
        else if (_direction != Direction.recv) throw Exception("Not a receiving transport");
        else if (kind !== RTCRtpMediaType.RTCRtpMediaTypeAudio && kind !== RTCRtpMediaType.RTCRtpMediaTypeVideo){
            throw Exception("invalid kind " + RTCRtpMediaType.value(kind))

        }

        // The ConsumeArguments order differs from this method's parameters: kind comes third and
        // peerId last.
        val args =
            ConsumeArguments(id, producerId, kind, rtpParameters, appData, accept, peerId)
        return _consume(args)
    }
}
