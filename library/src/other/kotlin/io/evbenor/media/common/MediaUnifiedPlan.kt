/*
 * Drives one WebRTC peer connection in a single fixed direction, send-only or receive-only, behind
 * the shared media handler interface. init must run first: it builds the RTC configuration,
 * creates the peer connection and starts collectors that turn connection, candidate, negotiation,
 * gathering and data-channel events into UnifiedPlanEmitData values on observer. connect, send,
 * stopSending and restartIce each create an offer, set it locally and return it with a callback
 * built from this instance, so the caller sends the offer on and finishes negotiation through that
 * callback. Per-track calls find their transceiver or receiver by localId in the mid maps.
 */
package io.evbenor.media.common

import io.evbenor.media.handlers.sdp.Fmtp
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.sdp.SDPUtils
import io.evbenor.webrtc.BundlePolicy
import io.evbenor.webrtc.CommonRtpTransceiverInit
import io.evbenor.webrtc.IceConnectionState
import io.evbenor.webrtc.IceGatheringState
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.OfferAnswerOptions
import io.evbenor.webrtc.PeerConnection
import io.evbenor.webrtc.RtcConfiguration
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtcpMuxPolicy
import io.evbenor.webrtc.RtpTransceiver
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.onDataChannel
import io.evbenor.webrtc.onIceCandidate
import io.evbenor.webrtc.onIceConnectionStateChange
import io.evbenor.webrtc.onIceGatheringState
import io.evbenor.webrtc.onNegotiationNeeded
import io.evbenor.webrtc.onTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Every collector started in init is launched in coroutineScope, so it runs until that scope is
 * cancelled; close does not stop the collectors.
 */
class MediaUnifiedPlan(
    val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger?
) : MediaHandlerInterface() {
    override val name: String
        get() = "UnifiedPlan"
    override val pc: PeerConnection
        get() = _pc

    /**
     * _pc, _configuration and _direction are assigned only in init, so any method that reads them
     * before init throws UninitializedPropertyAccessException.
     */
    private lateinit var _pc: PeerConnection
    private lateinit var _configuration: RtcConfiguration
    private lateinit var _direction: RtpTransceiverDirection
    private var _transportReady: Boolean = false

    /**
     * Built with no replay and no buffer: when nobody is collecting, emitted events are dropped,
     * and when collectors exist, each emit suspends the event collector until every subscriber has
     * taken the value.
     */
    val observer: MutableSharedFlow<UnifiedPlanEmitData> = MutableSharedFlow()

    companion object {
        // The return type is a function, so callers invoke the result to obtain a handler rather
        // than receiving one here.
        fun createFactory(logger: IMediaClientLogger? = null): () -> MediaHandlerInterface {
            return UnifiedPlanFactory(logger)
        }
    }

    override fun close() {
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: close()")
        // This check lets close run before init or twice without failing; errors from closing the
        // connection are logged and swallowed.
        if (this::_pc.isInitialized) {
            try {
                _pc.close()
            } catch (error: Exception) {
                logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: pc.close() $error")
            }
        }
    }

    override suspend fun init(options: MediaHandlerRunOptions) {
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: init()")
        this._direction = options.direction

        // Each setting is resolved in order: additionalSettings entry if it has the right type,
        // then the options field, then a default. For example, if additionalSettings["iceServers"]
        // holds a String, the cast yields null and options.iceServers is used, or an empty list if
        // that is null too.
        val iceServers: List<IceServer> = ((options.additionalSettings?.get("iceServers") as? List<IceServer>)
            ?: options.iceServers)
            ?: listOf()
        val iceTransportPolicy = (options.additionalSettings?.get("iceTransportPolicy") as? IceTransportPolicy)
            ?: (options.iceTransportPolicy ?: IceTransportPolicy.All)
        val bundlePolicy =
            (options.additionalSettings?.get("bundlePolicy") as? BundlePolicy) ?: BundlePolicy.MaxBundle
        val rtcpMuxPolicy =
            (options.additionalSettings?.get("rtcpMuxPolicy") as? RtcpMuxPolicy) ?: RtcpMuxPolicy.Require

        _configuration = RtcConfiguration(
            bundlePolicy = bundlePolicy,
            iceServers = iceServers,
            iceTransportPolicy = iceTransportPolicy,
            rtcpMuxPolicy = rtcpMuxPolicy
        )
        // The track collector is registered before the other listeners, right after the connection
        // exists, and it receives this handler together with the init options.
        _pc = PeerConnection(_configuration)

        _pc.onTrack.onEach { event ->
            onTrackListener(this, options)
        }.launchIn(coroutineScope)

        _addEventListeners()
    }

    override suspend fun connect(): MediaGenericHandlerResult {
        // The data channel is created before the offer so that the offer includes a data-channel
        // section; the non-null assertion throws if the connection returns no channel.
        val dc = _pc.createDataChannel("dyte")!!
        val generatedOffer = _generateOffer()

        return MediaGenericHandlerResult(generatedOffer, connectCallback(this, dc))
    }

    override suspend fun updateIceServers(iceServers: List<IceServer>) {
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: updateIceServers()")
        // Only the ICE servers change; the policies given at init stay.
        _pc.setConfiguration(RtcConfiguration(_configuration.bundlePolicy, iceServers, _configuration.iceTransportPolicy, _configuration.rtcpMuxPolicy))
    }

    override suspend fun restartIce(): MediaGenericHandlerResult {
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: restartIce()")

        // The offer is set as the local description and handed back together with the callback.
        val offer = _pc.createOffer(OfferAnswerOptions(iceRestart = true))
        _pc.setLocalDescription(offer)

        return MediaGenericHandlerResult(offer, restartIceCallback(this))
    }

    override suspend fun getTransportStats(): RtcStatsReport {
        return _pc.getStats()
    }

    override suspend fun send(options: MediaHandlerSendOptions): MediaHandlerSendResult {
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: Send for ${options.track.kind}")
        // Throws unless init set the direction to SendOnly, before any transceiver is added.
        _assertSendDirection()

        // Each send adds a new send-only transceiver bound to the given stream; a null encodings
        // list becomes an empty one, and a null transceiver throws through the non-null assertion.
        val transceiver = _pc.addTransceiver(
            options.track,
            options.track.kind,
            CommonRtpTransceiverInit(direction = RtpTransceiverDirection.SendOnly, streams = listOf(options.stream), sendEncodings = options.encodings ?: listOf())
        )!!

        // The unmodified offer becomes the local description; the SDP edits below change only the
        // copy returned to the caller.
        val offer = _pc.createOffer(OfferAnswerOptions())
        _pc.setLocalDescription(offer)

        var _offer = offer

        // For opus, enable DTX and add NACK feedback to the SDP
        if (options.codecOptions?.any { it.name == "opus" } == true) {
            // The replacement matches only that exact fmtp text, so an offer without it is
            // returned unchanged apart from the feedback line, which is appended after the last
            // media section.
            _offer = SessionDescription(
                offer.type,
                offer.sdp.replace(
                    "minptime=10;useinbandfec=1",
                    "minptime=10;useinbandfec=1;usedtx=1"
                ) + "a=rtcp-fb:111 nack\r\n"
            )
        }

        // The lambda below mutates the parsed media objects in place, and these edits are what
        // SDPUtils.write later serialises.
        val parsedOffer = SDPUtils.parse(_offer.sdp)
        val rtpParameters = parsedOffer.media.map { media ->
            if (media.type == options.track.kind.toString().lowercase()) {
                // Picks the RTP entries whose codec name appears among the requested codecOptions;
                // if none match, the section keeps all its codecs.
                media.rtp?.filter { r ->
                    options.codecOptions?.map { it.name }?.contains(r.codec) == true
                }?.forEach { r ->
                    media.rtcpFb = media.rtcpFb?.filter { rtcpFb ->
                        rtcpFb.payload == r.payload
                    }?.toMutableList()
                    // Feedback and fmtp lines are cut down to the chosen payload, and a missing
                    // fmtp list becomes an empty mutable list so parameters can be added.
                    media.fmtp = media.fmtp?.filter { fmtp ->
                        fmtp.payload == r.payload
                    }?.toMutableList() ?: mutableListOf()
                    // Parameters from all codec options are merged, and each one is added as a new
                    // fmtp line for this payload only when no existing line has exactly that
                    // config.
                    options.codecOptions?.flatMap { enc ->
                        enc.parameters ?: listOf()
                    }?.forEach { codec ->
                        if (media.fmtp?.none { fmtp -> fmtp.config == codec } == true) {
                            media.fmtp?.add(Fmtp(r.payload, codec))
                        }
                    }
                    // The section is left advertising a single codec. When several entries match,
                    // each pass overwrites the previous one, so the last match wins.
                    media.rtp = listOf(r).toMutableList()
                    media.payloads = r.payload.toString()
                }
                media
            } else {
                media
            }
        }

        // The offer's type is kept, and only its SDP text is rebuilt from the edited parse.
        val offerSdp = SessionDescription(_offer.type, SDPUtils.write(parsedOffer))

        return MediaHandlerSendResult(offerSdp, sendSetAnswer(this, transceiver))
    }

    override suspend fun stopSending(localId: String): MediaGenericHandlerResult {
        _assertSendDirection()

        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: stopSending for localId: $localId")
        val mapMidTransceiver: RtpTransceiver =
            getMapMidTransceiver()[localId] ?: throw Error("Associated RtpTransceiver not found")

        // The sender is emptied and removed, and the transceiver is made inactive before the offer
        // is created, so the new offer carries the inactive section.
        mapMidTransceiver.sender.replaceTrack(null)
        _pc.removeTrack(mapMidTransceiver.sender)
        mapMidTransceiver.direction = RtpTransceiverDirection.Inactive
        val offer = _pc.createOffer(OfferAnswerOptions())
        _pc.setLocalDescription(offer)

        return MediaGenericHandlerResult(offer, stopSendingCallback(this, localId))
    }

    override suspend fun replaceTrack(localId: String, track: MediaStreamTrack?) {
        _assertSendDirection()

        if (track != null) {
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: replaceTrack() with localId=$localId, trackId=${track.id}")
        } else {
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: replaceTrack() localId=$localId with no track")
        }
        val mapMidTransceiver =
            getMapMidTransceiver()[localId] ?: throw Error("Associated RtpTransceiver not found")
        // Only the sender's track is swapped, with no new offer, so a null track just stops media
        // on the existing sender.
        mapMidTransceiver.sender.replaceTrack(track)
    }

    override suspend fun setMaxSpatialLayer(localId: String, spatialLayer: Long) {
        _assertSendDirection()

        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: setMaxSpatialLayer() with localId=$localId spatialLayer=$spatialLayer")
        val mapMidTransceiver =
            getMapMidTransceiver()[localId] ?: throw Error("Associated RtpTransceiver not found")

        val param = mapMidTransceiver.sender.parameters
        // Encodings up to and including spatialLayer stay active. With three encodings and
        // spatialLayer 1, indexes 0 and 1 are active and 2 is inactive; with a negative value,
        // none are active.
        param.encodings.forEachIndexed { idx, encoding ->
            encoding.active = idx <= spatialLayer
        }
        mapMidTransceiver.sender.parameters = param
    }

    override suspend fun setRtpEncodingParameters(localId: String, params: Any) {
        _assertSendDirection()

        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: setRtpEncodingParameters() with localId=$localId params=$params")
        val mapMidTransceiver =
            getMapMidTransceiver()[localId] ?: throw Error("Associated RtpTransceiver not found")
        val parameters = mapMidTransceiver.sender.parameters
        mapMidTransceiver.sender.parameters = parameters
    }

    override suspend fun getSenderStats(localId: String): RtcStatsReport {
        _assertSendDirection()

        val mapMidTransceiver =
            getMapMidTransceiver()[localId] ?: throw Error("Associated RtpTransceiver not found")

        // Stats are scoped to the sender of the transceiver found for localId.
        return _pc.getSenderStats(mapMidTransceiver.sender)
    }

    override suspend fun stopReceiving(localId: String): MediaGenericHandlerResult {
        _assertRecvDirection()

        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: stopReceiving() with localId=$localId")
        throw Error("Method not implemented")
    }

    override suspend fun pauseReceiving(localId: String): MediaGenericHandlerResult {
        _assertRecvDirection()

        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: pauseReceiving() with localId=$localId")
        throw Error("Method not implemented")
    }

    override suspend fun resumeReceiving(localId: String): MediaGenericHandlerResult {
        _assertRecvDirection()

        logger?.traceLog("DyteMediaClient: UnifiedPlan: resumeReceiving() with localId=$localId")
        throw Error("Method not implemented")
    }

    override suspend fun getReceiverStats(localId: String): RtcStatsReport {
        _assertRecvDirection()

        // Receivers come from a separate map, also keyed by localId.
        val mapMidReceiver = getMapMidReceiver()[localId] ?: throw Error("Associated RtpReceiver not found")

        return _pc.getReceiverStats(mapMidReceiver)
    }

    private fun _assertSendDirection() {
        // The match is exact, so a handler set up with any other direction, such as SendRecv,
        // fails both this guard and the receive guard.
        if (_direction != RtpTransceiverDirection.SendOnly) {
            throw Error("Method can just be called for handlers with send direction")
        }
    }

    private fun _assertRecvDirection() {
        if (_direction != RtpTransceiverDirection.RecvOnly) {
            throw Error("Method can just be called for handlers with recv direction")
        }
    }

    /**
     * Used by connect; the offer is returned only after it has been applied as the local
     * description.
     */
    private suspend fun _generateOffer(): SessionDescription {
        val offer = _pc.createOffer(OfferAnswerOptions())

        _pc.setLocalDescription(offer)

        return offer
    }

    private suspend fun _setAnswer(answer: SessionDescription) {
        _pc.setRemoteDescription(answer)
    }

    private suspend fun _addEventListeners() {
        var dataChannelEventListener: Job? = null

        _pc.onIceConnectionStateChange.onEach { connectionState ->
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: IceConnectionStateChange: ${connectionState.name}")
            // ICE states are folded into SFU connection states: Checking becomes Connecting, and
            // both Connected and Completed become Connected.
            when (connectionState) {
                IceConnectionState.Checking -> {
                    observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.ConnectionStateChange(SfuMediaConnectionState.Connecting)))
                }

                IceConnectionState.Connected,
                IceConnectionState.Completed -> {
                    observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.ConnectionStateChange(SfuMediaConnectionState.Connected)))
                }

                IceConnectionState.Failed -> {
                    observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.ConnectionStateChange(SfuMediaConnectionState.Failed)))
                }

                IceConnectionState.Disconnected -> {
                    observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.ConnectionStateChange(SfuMediaConnectionState.Disconnected)))
                }

                IceConnectionState.Closed -> {
                    observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.ConnectionStateChange(SfuMediaConnectionState.Closed)))
                }

                else -> {
                    // States without a mapping, such as New, are only logged and produce no event.
                    logger?.traceLog("Unknown IceConnectionState")
                }
            }
        }.launchIn(coroutineScope)

        _pc.onIceCandidate.onEach { candidate ->
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: IceCandidate: ${candidate.candidate}")
            observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.IceCandidate(candidate)))
        }.launchIn(coroutineScope)

        _pc.onNegotiationNeeded.onEach {
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: NegotiationNeeded")
            observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.NegotiationNeeded))
        }.launchIn(coroutineScope)

        _pc.onIceGatheringState.onEach { state ->
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: IceGatheringState: ${state.name}")
            // Only Gathering and Complete are forwarded; New produces nothing.
            when (state) {
                IceGatheringState.Gathering -> {
                    observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.IceGatheringStateChange(IceGatheringState.Gathering)))
                }

                IceGatheringState.Complete -> {
                    observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.IceGatheringStateChange(IceGatheringState.Complete)))
                }

                else -> {}
            }
        }.launchIn(coroutineScope)

        // Each data channel opened by the remote side gets four collectors, for open, close, error
        // and message, all launched in the same scope.
        _pc.onDataChannel.onEach { dc ->
            dc.onOpen.onEach(dataChannelOpenListener(this, dc))
                .launchIn(coroutineScope)
            dc.onClose.onEach(dataChannelCloseListener(this, dc))
                .launchIn(coroutineScope)
            dc.onError.onEach(dataChannelErrorListener(this, dc))
                .launchIn(coroutineScope)
            dc.onMessage.onEach(dataChannelMessageListener(this, dc))
                .launchIn(coroutineScope)
        }.launchIn(coroutineScope)
    }
}
