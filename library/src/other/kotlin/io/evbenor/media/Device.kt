/*
 * Negotiates media capabilities once and then builds send and receive transports from them. load
 * validates the router's RTP capabilities and asks a short-lived handler for the native RTP and
 * SCTP capabilities. From these it derives the extended capabilities, the per-kind produce flags
 * and the receive capabilities, validates the results, and only then sets loaded. Every other
 * entry point, including both capability getters, throws until that flag is set, so load must come
 * first and can succeed only once per instance. Both public creators go through one private
 * builder, which passes the stored capabilities to each Transport and announces it on an internal
 * flow.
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
     * Private event stream; each created transport is emitted here under the name "newtransport",
     * with the transport in the payload map.
     */
    private val observer = MutableSharedFlow<EmitData>()
    /**
     * Becomes true only at the end of a successful load.
     */
    var loaded: Boolean = false

    /**
     * These stay null until load fills them; the !! uses below rely on the loaded check having
     * passed first.
     */
    private var _extendedRtpCapabilities: ExtendedRtpCapabilities? = null
    private var _recvRtpCapabilities: RtpCapabilities? = null
    private var _canProduceByKind: CanProduceByKind? = null
    private var _sctpCapabilities: SctpCapabilities? = null

    /**
     * Because this is a lambda property, the loaded check runs on every call; it returns the
     * derived receive capabilities, not the native or router ones.
     */
    var rtpCapabilities: () -> RtpCapabilities? = {
        if (!loaded) {
            throw Exception("not loaded")
        } else {
            _recvRtpCapabilities
        }
    }

    /**
     * Has the same loaded guard as rtpCapabilities and returns the SCTP capabilities read from the
     * native handler.
     */
    var sctpCapabilities: () -> SctpCapabilities? = {
        if (!loaded) {
            throw Exception("not loaded")
        } else {
            _sctpCapabilities
        }
    }

    /**
     * Throws if the device is already loaded or if any validation fails; on failure loaded stays
     * false, so the getters keep throwing.
     */
    suspend fun load(routerRtpCapabilities: RtpCapabilities) {
        // Declared outside the try so the catch can close any handler already created; it is still
        // null when the already-loaded check throws, so nothing is closed in that case.
        var handler: HandlerInterface? = null
        try {
            if (loaded) {
                logger.traceWarning("DyteMediaClient | Mediasoup device already loaded")
                throw Exception("Mediasoup device already loaded")
            }

            // The router input is checked before any handler is created, so bad input fails
            // without opening native resources.
            Ortc.validateRtpCapabilities(routerRtpCapabilities)

            val h = HandlerInterface.handlerFactory(logger)
            handler = h
            val nativeRtpCapabilities = h.getNativeRtpCapabilities()

            Ortc.validateRtpCapabilities(nativeRtpCapabilities)

            // Every later value, the produce flags and the receive capabilities, is derived from
            // this combination of the native and router sets.
            _extendedRtpCapabilities =
                Ortc.getExtendedRtpCapabilities(
                    nativeRtpCapabilities,
                    routerRtpCapabilities,
                )

            // Holds one flag per kind, telling whether audio and video can be sent with the
            // extended capabilities.
            _canProduceByKind =
                CanProduceByKind(
                    audio =
                    Ortc.canSend(
                        RTCRtpMediaType.RTCRtpMediaTypeAudio,
                        _extendedRtpCapabilities!!,
                    ),
                    video =
                    Ortc.canSend(
                        RTCRtpMediaType.RTCRtpMediaTypeVideo,
                        _extendedRtpCapabilities!!,
                    ),
                )

            _recvRtpCapabilities = Ortc.getRecvRtpCapabilities(
                _extendedRtpCapabilities!!,
            )

            Ortc.validateRtpCapabilities(
                _recvRtpCapabilities,
            )

            _sctpCapabilities = h.getNativeSctpCapabilities()

            Ortc.validateSctpCapabilities(
                _sctpCapabilities,
            )

            // The handler is needed only to read the native capabilities, so it is closed once
            // they are stored.
            loaded = true
            h.close()
            logger.traceLog("DyteMediaClient | Device loaded successfully")
        } catch (e: Exception) {
            handler?.close()
            throw e
        }
    }

    /**
     * Throws before load and for any kind other than audio or video, so only those two kinds reach
     * the lookup.
     */
    fun canProduce(kind: RTCRtpMediaType): Boolean {
        if (!loaded) {
            throw Exception("Device not loaded")
        } else if (kind != RTCRtpMediaType.RTCRtpMediaTypeAudio && kind != RTCRtpMediaType.RTCRtpMediaTypeVideo) {
            throw Exception("Invalid kind ${RTCRtpMediaType.value(kind)}")
        }

        // The !! holds because load assigns this field before it sets loaded.
        return _canProduceByKind!!.canIt(kind)
    }

    private suspend fun _createTransport(
        direction: Direction,
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        sctpParameters: SctpParameters? = null,
        iceServers: List<IceServer> = emptyList(),
        iceTransportPolicy: IceTransportPolicy? = null,
        additionalSettings: Map<String, Any> = emptyMap(),
        proprietaryConstraints: Map<String, Any> = emptyMap(),
        appData: Map<String, Any> = emptyMap(),
        producerCallback: ((Any) -> Unit)? = null,
        consumerCallback: ((Any, Any) -> Unit)? = null,
    ): Transport {
        if (!loaded) {
            throw Exception("not loaded")
        }

        // toMutableMap builds a new map, so the Transport can change its settings without altering
        // the caller's map.
        val copyAdditionalSettings = additionalSettings.toMutableMap()

        val transport =
            Transport(
                direction = direction,
                id = id,
                iceParameters = iceParameters,
                iceCandidates = iceCandidates,
                dtlsParameters = dtlsParameters,
                sctpParameters = sctpParameters,
                iceServers = iceServers,
                iceTransportPolicy = iceTransportPolicy,
                additionalSettings = copyAdditionalSettings,
                proprietaryConstraints = proprietaryConstraints,
                appData = appData,
                extendedRtpCapabilities = _extendedRtpCapabilities,
                canProduceByKind = _canProduceByKind!!,
                producerCallback = producerCallback,
                consumerCallback = consumerCallback,
                logger = logger,
            )

        // The flow has no buffer, so emit suspends until each current subscriber has taken the
        // event; with no subscribers it returns at once.
        observer.emit(EmitData("newtransport", mapOf("transport" to transport)))

        return transport
    }

    /**
     * Send-side wrapper; it passes only producerCallback, so the transport's consumerCallback
     * stays null.
     */
    suspend fun createSendTransport(
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        sctpParameters: SctpParameters? = null,
        iceServers: List<IceServer> = emptyList(),
        iceTransportPolicy: IceTransportPolicy? = null,
        additionalSettings: Map<String, Any> = emptyMap(),
        proprietaryConstraints: Map<String, Any> = emptyMap(),
        appData: Map<String, Any> = emptyMap(),
        producerCallback: ((Any) -> Unit)? = null,
    ): Transport {
        logger.traceLog("DyteMediaClient | Creating send transport")

        return _createTransport(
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
            producerCallback = producerCallback,
        )
    }

    /**
     * Receive-side counterpart of createSendTransport; it passes only consumerCallback, so
     * producerCallback stays null.
     */
    suspend fun createRecvTransport(
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        sctpParameters: SctpParameters? = null,
        iceServers: List<IceServer> = emptyList(),
        iceTransportPolicy: IceTransportPolicy? = null,
        additionalSettings: Map<String, Any> = emptyMap(),
        proprietaryConstraints: Map<String, Any> = emptyMap(),
        appData: Map<String, Any> = emptyMap(),
        consumerCallback: ((Any, Any) -> Unit)? = null,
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
            consumerCallback = consumerCallback,
        )
    }
}
