/*
 * Negotiates media capabilities once against a router and then builds send and receive transports
 * that carry the negotiated results. load combines the router's RTP capabilities with those the
 * native handler reports, and stores four results: extended capabilities, per-kind produce flags,
 * receive RTP capabilities and SCTP capabilities. Every later entry point needs those stored
 * values, so each one throws until load has finished successfully. Both public transport builders
 * go through _createTransport, which hands the stored state to each Transport and then emits a
 * "newtransport" event on the private shared flow.
 */
package io.evbenor.media

import io.evbenor.media.handlers.HandlerInterface
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy
import kotlinx.coroutines.flow.MutableSharedFlow

class Device(private val logger: IMediaClientLogger) {
    /**
     * Becomes true only at the end of a successful load, after every validation has passed; every
     * getter, canProduce and _createTransport check it first.
     */
    var loaded: Boolean = false

    /**
     * Null until load combines the native and router capabilities into it; the same object is then
     * handed to every transport that gets created.
     */
    private var _extendedRtpCapabilities: ExtendedRtpCapabilities? = null

    private var _recvRtpCapabilities: RtpCapabilities? = null

    /**
     * Holds the audio and video send flags from Ortc.canSend; canProduce and _createTransport
     * dereference it with !!, relying on loaded being true.
     */
    private var _canProduceByKind: CanProduceByKind? = null

    private var _sctpCapabilities: SctpCapabilities? = null

    /**
     * A default MutableSharedFlow has no replay and no buffer, so emit waits for current
     * collectors, and an event emitted while none are collecting is dropped.
     */
    private val observer = MutableSharedFlow<EmitData>();

    /**
     * This is a property holding a lambda, so callers must invoke it as rtpCapabilities(); it
     * returns the computed receive capabilities, not the native ones.
     */
    var rtpCapabilities: () -> RtpCapabilities? = {
        if (!loaded) {
            throw Exception("not loaded")
        }

        _recvRtpCapabilities
    }

    var sctpCapabilities: () -> SctpCapabilities? = {
        if (!loaded) {
            throw Exception("not loaded")
        }

        _sctpCapabilities
    }


    // Initialize the Device.
    @Throws(Exception::class)
    suspend fun load(routerRtpCapabilities: RtpCapabilities) {
        // Declared outside the try so the catch block can close a handler that was created before
        // a later step threw.
        var handler: HandlerInterface? = null
        try {
            // A second call throws before any field is touched, and handler is still null, so the
            // values stored by the first load stay in place.
            if (loaded) {
                logger.traceWarning("DyteMediaClient | Mediasoup device already loaded")
                throw Exception("Mediasoup device already loaded")
            }

            // This may throw.
            Ortc.validateRtpCapabilities(routerRtpCapabilities)

            // The handler exists only to query native RTP and SCTP capabilities and is closed
            // before load returns.
            handler = HandlerInterface.handlerFactory(logger)

            val nativeRtpCapabilities = handler.getNativeRtpCapabilities()

            // This may throw.
            Ortc.validateRtpCapabilities(nativeRtpCapabilities)

            // The result drives every step below: the per-kind send flags, the receive
            // capabilities, and the state given to each transport.
            _extendedRtpCapabilities = Ortc.getExtendedRtpCapabilities(
                nativeRtpCapabilities,
                routerRtpCapabilities
            )

            _canProduceByKind = CanProduceByKind(
                Ortc.canSend(
                    RTCRtpMediaType.RTCRtpMediaTypeAudio,
                    _extendedRtpCapabilities!!
                ),
                Ortc.canSend(RTCRtpMediaType.RTCRtpMediaTypeVideo, _extendedRtpCapabilities!!)
            )

            // Generate our receiving RTP capabilities for receiving media.
            _recvRtpCapabilities = Ortc.getRecvRtpCapabilities(_extendedRtpCapabilities!!)

            Ortc.validateRtpCapabilities(_recvRtpCapabilities)

            _sctpCapabilities = handler.getNativeSctpCapabilities()

            Ortc.validateSctpCapabilities(_sctpCapabilities)

            // Set only after all three validations pass; if one throws, loaded stays false even
            // though earlier fields may already be assigned, and a retried load overwrites them.
            loaded = true

            handler.close()

            logger.traceLog("DyteMediaClient | Device loaded successfully")
        } catch (error: Exception) {
            // On a failure the handler, if already created, is closed before rethrowing.
            handler?.close()
            // The original exception is rethrown unchanged after the handler cleanup.
            throw error
        }
    }

    // Whether we can produce audio/video based on computed extended RTP capabilities.
    @Throws(Error::class)
    fun canProduce(kind: RTCRtpMediaType): Boolean {
        // The load check runs before the kind check, so an unloaded device reports "Device not
        // loaded" even when the kind is invalid.
        if (!loaded) {
            throw Exception("Device not loaded")
        } else if (kind != RTCRtpMediaType.RTCRtpMediaTypeAudio && kind != RTCRtpMediaType.RTCRtpMediaTypeVideo) {
            // Only audio and video have send flags; any other media type is rejected here instead
            // of being passed to canIt.
            throw Exception("Invalid kind ${RTCRtpMediaType.value(kind)}")
        }

        return _canProduceByKind!!.canIt(kind)
    }

    @Throws(Exception::class)
    private suspend fun _createTransport(
        direction: Direction,
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        sctpParameters: SctpParameters? = null,
        iceServers: List<IceServer> = listOf(),
        iceTransportPolicy: IceTransportPolicy? = null,
        additionalSettings: Map<String, Any> = mapOf(),
        proprietaryConstraints: Map<String, Any> = mapOf(),
        appData: Map<String, Any> = mapOf(),
        producerCallback: ((Any) -> Unit)? = null,
        consumerCallback: ((Any, Any) -> Unit)? = null
    ): Transport {
        // Guards the !! on _canProduceByKind below; without it, an unloaded device would fail with
        // a NullPointerException instead of this message.
        if (!loaded) {
            throw Exception("not loaded")
        }

        // additionalSettings is copied into a new mutable map, so changes the Transport makes to
        // it do not reach the caller's map.
        val transport = Transport(
            direction = direction,
            id = id,
            iceParameters = iceParameters,
            iceCandidates = iceCandidates,
            dtlsParameters = dtlsParameters,
            sctpParameters = sctpParameters,
            iceServers = iceServers,
            iceTransportPolicy = iceTransportPolicy,
            additionalSettings = additionalSettings.toMutableMap(),
            proprietaryConstraints = proprietaryConstraints,
            appData = appData,
            extendedRtpCapabilities = _extendedRtpCapabilities,
            canProduceByKind = _canProduceByKind!!,
            producerCallback = producerCallback,
            consumerCallback = consumerCallback,
            logger = logger
        )

        // Suspends until every active collector has received the event; the transport is returned
        // only after that.
        observer.emit(EmitData("newtransport", mapOf("transport" to transport)));

        return transport
    }

    /**
     * Builds a transport with Direction.send and passes only the producer callback, so
     * consumerCallback keeps its null default.
     */
    @Throws(Exception::class)
    suspend fun createSendTransport(
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        sctpParameters: SctpParameters? = null,
        iceServers: List<IceServer> = listOf(),
        iceTransportPolicy: IceTransportPolicy? = null,
        additionalSettings: Map<String, Any> = mapOf(),
        proprietaryConstraints: Map<String, Any> = mapOf(),
        appData: Map<String, Any> = mapOf(),
        producerCallback: ((Any) -> Unit)? = null
    ): Transport {
        logger.traceLog("DyteMediaClient | Creating send transport")
        return this._createTransport(
            direction = Direction.send,
            id = id,
            iceParameters = iceParameters,
            iceCandidates = iceCandidates,
            dtlsParameters = dtlsParameters,
            sctpParameters = sctpParameters,
            iceServers = iceServers,
            iceTransportPolicy = iceTransportPolicy,
            additionalSettings = additionalSettings,
            proprietaryConstraints = proprietaryConstraints,
            appData = appData,
            producerCallback = producerCallback
        )
    }

    /**
     * Mirrors createSendTransport with Direction.recv and passes only the consumer callback,
     * leaving producerCallback null.
     */
    @Throws(Exception::class)
    suspend fun createRecvTransport(
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        sctpParameters: SctpParameters? = null,
        iceServers: List<IceServer> = listOf(),
        iceTransportPolicy: IceTransportPolicy? = null,
        additionalSettings: Map<String, Any> = mapOf(),
        proprietaryConstraints: Map<String, Any> = mapOf(),
        appData: Map<String, Any> = mapOf(),
        consumerCallback: ((Any, Any) -> Unit)? = null
    ): Transport {
        logger.traceLog("DyteMediaClient | Creating recv transport")
        return _createTransport(
            direction = Direction.recv,
            id = id,
            iceParameters = iceParameters,
            iceCandidates = iceCandidates,
            dtlsParameters = dtlsParameters,
            sctpParameters = sctpParameters,
            iceServers = iceServers,
            iceTransportPolicy = iceTransportPolicy,
            additionalSettings = additionalSettings,
            proprietaryConstraints = proprietaryConstraints,
            appData = appData,
            consumerCallback = consumerCallback
        )
    }
}
