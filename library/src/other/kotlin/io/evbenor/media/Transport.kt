/*
 * Wraps a media handler that is created, and run with the connection parameters, while the
 * transport is constructed; a detached coroutine then forwards the handler's events. produce and
 * consume check the direction and media kind, run one at a time under transportMutex, and ask the
 * handler to send or receive. They then build a Producer or Consumer, store it by id, start a
 * coroutine for it, and announce it on observer. produce also emits a "produce" request and waits
 * on externalObserver for a reply that gives the producer id. close marks the transport closed,
 * closes the handler, notifies every stored producer and consumer, then emits "close".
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
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Construction blocks the calling thread until the handler's run returns. direction decides
 * whether produce (send) or consume (recv) is allowed.
 */
class Transport(
    var direction: Direction,
    var id: String,
    var iceParameters: IceParameters,
    var iceCandidates: List<IceCandidate>,
    var dtlsParameters: DtlsParameters,
    var sctpParameters: SctpParameters? = null,
    val iceServers: List<IceServer> = listOf(),
    var iceTransportPolicy: IceTransportPolicy? = null,
    var additionalSettings: MutableMap<String, Any> = mutableMapOf(),
    val proprietaryConstraints: Map<String,Any> = mapOf(),
    val appData: Map<String,Any> = mapOf(),
    var extendedRtpCapabilities: ExtendedRtpCapabilities? = null,
    var canProduceByKind: CanProduceByKind,
    var producerCallback: ((producer: Any) -> Unit)? = null,
    var consumerCallback: ((consumer: Any, accept: Any) -> Unit)?= null,
    var logger : IMediaClientLogger
) {

    /**
     * The underscored fields are copied from the constructor parameters in init. produce and
     * consume read _direction, _canProduceByKind and _extendedRtpCapabilities, so assigning the
     * public vars after construction does not change those checks.
     */
    private var _id : String?;
    /**
     * Set only by close. getStats, restartIce, updateIceServers and consume throw "closed" once it
     * is true.
     */
    var _closed : Boolean = false;
    private var _direction : Direction?;
    private var _extendedRtpCapabilities : ExtendedRtpCapabilities?;
    private var _canProduceByKind: CanProduceByKind?
    private var _maxSctpMessageSize : Int?;
    var _handler : HandlerInterface?;
    var _connectionState: String = "new"
    private var _appData : Map<String,Any>? = mapOf();
    /**
     * Keyed by the producer id taken from the external reply to the "produce" event. A reply that
     * repeats an id replaces the earlier entry.
     */
    var _producers : MutableMap<String,Producer> = mutableMapOf();
    /**
     * Keyed by the id passed to consume.
     */
    var _consumers : MutableMap<String,Consumer> = mutableMapOf();
    private var _probatorConsumerCreated= false;
    /**
     * A view of Dispatchers.Default that runs at most one task at a time.
     */
    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * Held for the whole of each produce and consume. A second call waits until the first has
     * registered its object or failed.
     */
    val transportMutex = Mutex();
    /**
     * Carries "produce", "newProducer", "newconsumer" and "close". Built with no replay or buffer,
     * so emit waits until every current subscriber has taken the event. An event emitted while
     * nobody is subscribed is dropped.
     */
    val observer = MutableSharedFlow<EmitData>();
    /**
     * The flow on which outside code answers the "produce" request with a producerId.
     */
    val externalObserver = MutableSharedFlow<EmitData>();

    init{
        _id = id
        this._direction = direction
        this._extendedRtpCapabilities = extendedRtpCapabilities
        this._canProduceByKind = canProduceByKind
        this._maxSctpMessageSize =
            if ((sctpParameters == null)) null else sctpParameters!!.maxMessageSize
        // These keys are taken out of the map that run receives as additionalSettings; iceServers
        // and iceTransportPolicy reach it as their own options instead.
        additionalSettings.remove("iceServers")
        additionalSettings.remove("iceTransportPolicy")
        additionalSettings.remove("bundlePolicy")
        additionalSettings.remove("bundlePolicy")
        additionalSettings.remove("sdpSemantics")
        // The handler must exist before runBlocking below, because run is called on it with !!.
        this._handler = HandlerInterface.handlerFactory(logger)
        runBlocking {
            _handler!!.run(
                HandlerRunOptions(
                    direction = direction,
                    iceParameters = iceParameters,
                    iceCandidates = iceCandidates,
                    dtlsParameters = dtlsParameters,
                    sctpParameters = sctpParameters,
                    iceServers = iceServers,
                    iceTransportPolicy = iceTransportPolicy,
                    additionalSettings = additionalSettings,
                    proprietaryConstraints = proprietaryConstraints,
                    extendedRtpCapabilities = extendedRtpCapabilities
                )
            )
        }
        this._appData = appData
        // Started only after run has returned. The Deferred is discarded, so the collector lives
        // apart from any caller's scope.
        CoroutineScope(Dispatchers.Default).async {
            _handleHandler()
        }
    }

    // Snapshots of the state taken at the end of construction
    val closed: Boolean = _closed
    /**
     * A value read from these three stays as it was at construction; _closed, _handler and
     * _connectionState hold the current state.
     */
    val handler: HandlerInterface? = _handler
    val connectionState: String = _connectionState

    /**
     * Suspends for as long as the handler's observer flow is collected, passing each event to
     * handleHandlerCollector with this transport.
     */
    suspend fun _handleHandler(){
        this._handler!!.observer.collect( handleHandlerCollector(  this))
    }

    /**
     * A second call returns at once. The loops run over copies of the maps, so they are not
     * disturbed if transportClosed changes a map. "close" is emitted last, after every producer
     * and consumer has been told.
     */
    suspend fun close(){
        if(_closed) return;
        logger.traceLog("MEDIASOUP: Transport: close()")
        _closed = true;
        _handler?.close()
        for(producer in _producers.values.toList()){
            producer.transportClosed();
        }
        for(consumer in _consumers.values.toList()){
            consumer.transportClosed();
        }
        this.observer.emit(EmitData("close"))
    }

    /**
     * Throws "closed" after close; otherwise returns the handler's transport statistics.
     */
    suspend fun getStats() : List<RtcStatsReport>{
        if(this._closed) {
            throw Exception("closed");
        };
        return this._handler!!.getTransportStats();
    }

    /**
     * Throws "closed" after close; otherwise passes the new ICE parameters to the handler.
     */
    suspend fun restartIce(iceParameters : IceParameters){
        logger.traceLog("MEDIASOUP: Transport: restartIce()")
        if (this._closed) {
            throw Exception("closed");

        }
        else if (iceParameters == null) {
            throw Exception("missing iceParameters");
        }
        this._handler?.restartIce(iceParameters);
    }

    /**
     * Throws "closed" after close; otherwise passes the new server list to the handler.
     */
    suspend fun updateIceServers(iceServers:List<IceServer>){
        logger.traceLog("MEDIASOUP: Transport: updateIceServers()")
        if (this._closed) {
            throw Exception("closed");

        }
        else if (iceParameters == null) {
            throw Exception("missing iceServers");
        }
        this._handler?.updateIceServers(iceServers);
    }

    /**
     * Each producer gets its own detached coroutine on Dispatchers.Default that runs
     * producerHandler with this transport.
     */
    private fun _handleProducer(producer : Producer){
        CoroutineScope(Dispatchers.Default).async {
            producerHandler(producer, this@Transport)
        }
    }

    /**
     * Each consumer gets its own detached coroutine on Dispatchers.Default that runs
     * consumerHandler with this transport.
     */
    private fun _handleconsumer(consumer: Consumer){
        CoroutineScope(Dispatchers.Default).async {
            consumerHandler(consumer, this@Transport)
        }
    }

    /**
     * Runs under transportMutex. Caller encodings are copied field by field into new objects. For
     * example, two input encodings give two normalized ones, and a null or empty list sends an
     * empty list.
     */
    private suspend fun __produce  (arguments : ProduceArguments) : Producer{
        try {
            val normalizedEncodings : MutableList<CommonRtpEncodingParameters> = mutableListOf();

            if (!arguments.encodings.isNullOrEmpty())
            {
                for(it in arguments.encodings ?: listOf()){
                    var normalizedEncoding  = CommonRtpEncodingParameters();
                    normalizedEncoding.setActive(true)

                    normalizedEncoding.setActive(it.getActive());
                    normalizedEncoding.setScaleResolutionDownBy(it.getScaleResolutionDownBy());
                    normalizedEncoding.setMaxBitrateBps(it.getMaxBitrateBps());
                    normalizedEncoding.setMaxFramerate(it.getMaxFramerate());
                    normalizedEncoding.setBitratePriority(it.getBitratePriority());
                    normalizedEncoding.setNetworkPriority(it.getNetworkPriority());

                    normalizedEncodings.add(normalizedEncoding)
                }
            }
            // The handler returns the local id, the RTP sender and the RTP parameters that are
            // validated and sent in the request below.
            var sendResult = this._handler!!.send(
                HandlerSendOptions(
                    track = arguments.track,
                    encodings = normalizedEncodings,
                    codecOptions = arguments.codecOptions,
                    codec = arguments.codec,
                    localStream = arguments.stream
                ));

            val localId  = sendResult.localId ?: null;

            // If validation, the exchange, the cast or any later step throws, stopSending undoes
            // the handler's send for localId before the error is passed on.
            try {
                Ortc.validateRtpParameters(sendResult.rtpParameters)
                // Suspends until externalObserver emits a reply that satisfies
                // returnDataPredicate(), skipping any other. It subscribes before the "produce"
                // event is emitted, as externalObserver has no replay, so a reply given at once is
                // seen. The reply's data must hold "producerId" as a String, or the cast throws.
                val emitData = this.observer.exchange(EmitData(
                    "produce", data = mapOf(
                        "kind" to arguments.track.kind,
                        "rtpParameters" to sendResult.rtpParameters,
                        "appData" to arguments.appData
                    )
                ), this.externalObserver, returnDataPredicate())
                var returnData = emitData.data!!;
                var producerId : String = returnData["producerId"] as String;


                // Built only after the external reply, so its id is the one chosen outside; it
                // shares this transport's handler.
                var producer =  Producer(
                    id = producerId,
                    localId = localId,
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
                    handler = _handler!!
                );

                // The producer is stored and its coroutine started before "newProducer" is
                // emitted, and producerCallback runs after that emit returns.
                this._producers[producer.id] = producer;
                this._handleProducer(producer)
                this.observer.emit(EmitData("newProducer",data = mapOf("producer" to producer)))

                if(this.producerCallback != null){
                    this.producerCallback!!(producer);
                }
                return producer;
            }
            catch (e : Exception){
                this._handler!!.stopSending(localId);
                throw e;
            }
        }
        catch (e : Exception){
            // Reached by any failure, including one from send. The track is stopped only when
            // stopTracks is true, an error from stop is dropped, and the first error is rethrown.
            if(arguments.stopTracks){
                try {
                    arguments.track.stop()
                }
                catch(e : Exception){
                    // Ignore
                }
            }
            throw e;
        }
    }

    /**
     * Holds transportMutex for the whole of __produce, including the wait for the external reply.
     */
    private suspend fun _produce(arguments: ProduceArguments): Producer {
            return transportMutex.withLock {
                __produce(arguments)

            }

    }

    /**
     * Throws before locking when this is not a send transport, or when the track has no kind or
     * _canProduceByKind rejects it. For example, a video track on a transport whose
     * CanProduceByKind refuses video throws "cannot produce video".
     */
    suspend fun produce(
        track: MediaStreamTrack,
        stream:MediaStream,
        encodings: List<CommonRtpEncodingParameters> = listOf(),
        codecOptions: ProducerCodecOptions? = null,
        codec: LocalRtpCodecParameters? = null,
        stopTracks:Boolean = true,
        disableTrackOnPause: Boolean = true,
        zeroRtpOnPause: Boolean = false,
        appData:Map<String,Any> = mapOf(),
        source: String,
    ): Producer {
            logger.traceLog("MEDIASOUP: Transport: produce() [track:${track}")
            if(this._direction != Direction.send) throw Exception("Not a sending transport")
            // The !! throws if _canProduceByKind is null, because a null safe call yields null
            // here.
            if(track.kind == null ||
                !(_canProduceByKind?.canIt(RTCRtpMediaType.fromString(track.kind.toString()))!!)){
                throw Exception("cannot produce ${track.kind}")
            }



            var arguments = ProduceArguments(
                track = track,
                stream = stream,
                encodings = encodings,
                codecOptions = codecOptions,
                codec = codec,
                stopTracks = stopTracks,
                disableTrackOnPause = disableTrackOnPause,
                zeroRtpOnPause = zeroRtpOnPause,
                appData = appData,
                source = source
            )
            return this._produce(arguments = arguments);


    }


    /**
     * Refuses parameters that Ortc.canReceive rejects against the stored extended capabilities,
     * before the handler is asked to receive anything. The consumer is stored and its coroutine
     * started before "newconsumer" is emitted.
     */
    suspend fun __consume(arguments: ConsumeArguments): Consumer {
        var canConsume = Ortc.canReceive(
            arguments.rtpParameters,
            this._extendedRtpCapabilities
        );

        if (!canConsume){
            throw Exception("Cannot consume this Consumer")
        }

        val receiveResult = this._handler!!.receive(
            options = HandlerReceiveOptions(
                id = arguments.id,
                kind = arguments.kind,
                rtpParameters = arguments.rtpParameters,
            )
        );

        // The track and stream come from the handler's receive result; id, producerId, peerId and
        // rtpParameters come from the caller.
        var consumer = Consumer(
            id = arguments.id,
            localId = receiveResult.localId,
            producerId = arguments.producerId,
            rtpReceiver = receiveResult.rtpReceiver,
            track = receiveResult.track,
            rtpParameters = arguments.rtpParameters,
            appData = arguments.appData,
            stream = receiveResult.stream,
            peerId = arguments.peerId,
            logger = logger,
            handler = _handler!!
        )
        this._consumers[consumer.id] = consumer;
        this._handleconsumer(consumer);
        this.observer.emit(EmitData("newconsumer", mapOf("consumer" to consumer)));
        return consumer;
    }

    /**
     * Holds transportMutex for the whole of __consume, so consumes and produces on one transport
     * do not overlap.
     */
    private suspend fun _consume(options: ConsumeArguments): Consumer{
            return transportMutex.withLock {
                __consume(options)
            }
    }

    /**
     * Checks run in order: closed, then direction recv, then kind. The kind must be audio or
     * video, so any other RTCRtpMediaType throws "invalid kind" before the lock is taken.
     */
    suspend fun consume(
        id: String,
        producerId: String,
        peerId: String,
        kind: RTCRtpMediaType,
        rtpParameters: LocalRtpParameters,
        appData: Map<String,Any> = mapOf(),
        accept: ((Any, Any) -> Unit)? = null) : Consumer {
        logger.traceLog("MEDIASOUP: Transport: consume()")
        if(this._closed) throw Exception("closed")
        if(this._direction != Direction.recv) throw Exception("Not a receiving transport")
        if(!arrayOf(RTCRtpMediaType.RTCRtpMediaTypeAudio, RTCRtpMediaType.RTCRtpMediaTypeVideo).contains(kind)){
            throw Exception("invalid kind ${RTCRtpMediaType.value(kind)}")
        }
        // The arguments are passed by position, so their order must match ConsumeArguments'
        // constructor.
        var arguments = ConsumeArguments(id, producerId, kind, rtpParameters, appData, accept, peerId)
        return this._consume(options = arguments)
    }


}
