/*
 * Drives one WebRTC peer connection for a single media direction, either send-only or
 * receive-only, fixed by init. init must run first, because it creates the connection, stores the
 * configuration and direction in lateinit fields, and starts the collectors that turn connection
 * events into UnifiedPlanEmitData values on observer. connect, restartIce, send and stopSending
 * each create an offer, set it as the local description, and return it with a callback that the
 * caller later invokes with the remote answer. The per-track methods find their transceiver by
 * localId in mapMidTransceiver and throw an Error when none is found.
 */
package io.evbenor.media.common

import io.evbenor.media.handlers.sdp.Fmtp
import io.evbenor.media.handlers.sdp.UnifiedPlanUtils
import io.evbenor.media.handlers.sdp.Rtp
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.sdp.SDPUtils
import io.evbenor.webrtc.onDataChannel
import io.evbenor.webrtc.onIceCandidate
import io.evbenor.webrtc.onIceConnectionStateChange
import io.evbenor.webrtc.onIceGatheringState
import io.evbenor.webrtc.onNegotiationNeeded
import io.evbenor.webrtc.onTrack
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
import io.evbenor.webrtc.RtpEncodingParameters
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.SessionDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * @hidden
 */
class MediaUnifiedPlan(val coroutineScope: CoroutineScope, internal val logger: IMediaClientLogger?) :
    MediaHandlerInterface() {
    companion object {
        /**
         * logger defaults to null and is handed to MediaUnifiedPlanFactory, which is returned
         * typed as a no-argument function producing handlers.
         */
        fun createFactory(logger: IMediaClientLogger? = null): () -> MediaHandlerInterface {
            return MediaUnifiedPlanFactory(logger)
        }
    }

    private var _transportReady = false
    /**
     * Assigned only in init; reading it earlier throws UninitializedPropertyAccessException, which
     * is why close checks isInitialized first.
     */
    internal lateinit var _pc: PeerConnection
    /**
     * Kept so that updateIceServers can rebuild the configuration with the same bundle, transport
     * and RTCP mux policies.
     */
    private lateinit var _configuration: RtcConfiguration
    /**
     * Set once in init and checked by _assertSendDirection and _assertRecvDirection before
     * direction-specific calls.
     */
    private lateinit var _direction: RtpTransceiverDirection

    override val name: String
        get() = "UnifiedPlan"

    override val pc: PeerConnection
        get() = _pc

    /**
     * With the default arguments there is no replay or buffer, so emit suspends until every
     * current subscriber has taken the value, and an event emitted while nobody collects is lost.
     */
    val observer: MutableSharedFlow<UnifiedPlanEmitData> = MutableSharedFlow()

    /**
     * Safe to call before init; a failure from the connection's close is logged and not rethrown.
     */
    override fun close() {
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: close()")
        if (::_pc.isInitialized) {
            try {
                _pc.close()
            } catch (e: Exception) {
                logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: pc.close() $e")
            }
        }
    }

    override suspend fun init(options: MediaHandlerRunOptions) {
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: init()")
        this._direction = options.direction

        // Each setting is resolved in order: the additionalSettings entry if it has the expected
        // type, then the matching options field, then a default. For example, a String under
        // "iceTransportPolicy" fails the cast and falls through to options.iceTransportPolicy. For
        // iceServers the cast checks only that the value is a List, because element types are
        // erased at runtime.
        val iceServers = (options.additionalSettings?.get("iceServers") as? List<IceServer>) ?: options.iceServers ?: listOf()
        val iceTransportPolicy = (options.additionalSettings?.get("iceTransportPolicy") as? IceTransportPolicy) ?: options.iceTransportPolicy ?: IceTransportPolicy.All
        // Bundle and RTCP mux policies have no options field, so they come from additionalSettings
        // or default to MaxBundle and Require.
        val bundlePolicy = (options.additionalSettings?.get("bundlePolicy") as? BundlePolicy) ?: BundlePolicy.MaxBundle
        val rtcpMuxPolicy = (options.additionalSettings?.get("rtcpMuxPolicy") as? RtcpMuxPolicy) ?: RtcpMuxPolicy.Require

        val config = RtcConfiguration(
            bundlePolicy = bundlePolicy,
            iceServers = iceServers,
            iceTransportPolicy = iceTransportPolicy,
            rtcpMuxPolicy = rtcpMuxPolicy
        )

        _pc = PeerConnection(config)
        _configuration = config
        // Every track event is handled with the options given to this init call; the collector
        // runs in coroutineScope until that scope ends.
        _pc.onTrack.onEach { trackEventHandler(it, options) }.launchIn(coroutineScope)
        _addEventListeners()
    }

    override suspend fun connect(): MediaGenericHandlerResult {
        // dump empty datachannel
        val dataChannel = _pc.createDataChannel("dyte")!!

        val offer = _pc.createOffer(OfferAnswerOptions())
        // The local description is applied now; the remote side is applied only when the caller
        // invokes the returned callback with the answer.
        _pc.setLocalDescription(offer)

        val awaitAnswerCallback: suspend (SessionDescription) -> Unit = { answer ->
            onConnectAnswer(dataChannel, answer)
        }

        return MediaGenericHandlerResult(offer, awaitAnswerCallback)
    }

    override suspend fun updateIceServers(iceServers: List<IceServer>) {
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: updateIceServers()")
        // Only the ICE servers change; the policies given at init stay.
        _pc.setConfiguration(RtcConfiguration(_configuration.bundlePolicy, iceServers, _configuration.iceTransportPolicy, _configuration.rtcpMuxPolicy))
    }

    override suspend fun restartIce(): MediaGenericHandlerResult {
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: restartIce()")

        // Unlike the other offers, this one is created with OfferAnswerOptions(true), and its
        // answer goes to onRestartIceAnswer instead of onConnectAnswer.
        val offer = _pc.createOffer(OfferAnswerOptions(true))
        _pc.setLocalDescription(offer)

        val awaitAnswerCallback: suspend (SessionDescription) -> Unit = { answer ->
            onRestartIceAnswer(answer)
        }

        return MediaGenericHandlerResult(offer, awaitAnswerCallback)
    }

    override suspend fun getTransportStats(): RtcStatsReport {
        return _pc.getStats()
    }

    // Send Methods

    override suspend fun send(options: MediaHandlerSendOptions): MediaHandlerSendResult {
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: Send for ${options.track.kind}")
        // Throws an Error unless the handler was initialized with SendOnly.
        _assertSendDirection()

        // Adds a send-only transceiver for the track within options.stream; missing encodings
        // become an empty list, and a null result makes the !! throw.
        val trans = _pc.addTransceiver(
            options.track,
            options.track.kind,
            CommonRtpTransceiverInit(
                RtpTransceiverDirection.SendOnly,
                listOf(options.stream),
                options.encodings ?: listOf()
            )
        )!!

        var offer = _pc.createOffer(OfferAnswerOptions())

        // The unmodified offer becomes the local description; the SDP changes below affect only
        // the offer returned to the caller.
        _pc.setLocalDescription(offer)

        var modifiedOffer: SessionDescription? = null

        // Applies only when some codec option is named "opus". The replace changes nothing if the
        // exact fmtp text is absent, and the nack line is appended at the very end, so in SDP
        // terms it belongs to the last m= section.
        if (options.codecOptions?.any { codecOptions -> codecOptions.name == "opus" } == true) {
            var sdp = offer.sdp.replace("minptime=10;useinbandfec=1", "minptime=10;useinbandfec=1;usedtx=1")
            sdp += "a=rtcp-fb:111 nack\r\n"
            modifiedOffer = SessionDescription(offer.type, sdp)
        }

        val parsedSDP = SDPUtils.parse(modifiedOffer?.sdp ?: offer.sdp)
        // media sections are updated in place; the mapped list itself is not used
        val filteredMedia = parsedSDP.media.map {
            // A section matches when its type equals the lowercased text of the track kind, so a
            // kind printing as "Video" selects the "video" section.
            if (it.type == options.track.kind.toString().lowercase()) {
                var rtp = it.rtp

                // Keeps the rtp entries whose codec name appears among the codec option names;
                // with null codecOptions the let yields null, the comparison with true fails, and
                // nothing is selected.
                var selectedRtp =
                    rtp?.filter { rtp -> options.codecOptions?.map { codecOptions -> codecOptions.name }.let { it?.contains(rtp.codec) } == true }

                // Every selected entry overwrites the section's rtp, rtcpFb, fmtp and payloads, so
                // when several match, for example VP8 at 96 and 98, only the last (98) survives.
                // With no match the section is left as parsed.
                selectedRtp?.forEach { rtpParam ->
                    // Filter rtcp-fb
                    val rtcpFb = it.rtcpFb?.filter { rtcpFb -> rtcpFb.payload == rtpParam.payload }

                    // Filter fmtp
                    val fmtp = it.fmtp?.filter { fmtp -> fmtp.payload == rtpParam.payload }?.toMutableList()
                        ?: mutableListOf()
                    // Parameters from all codec options, not only the one matching this codec, are
                    // added as fmtp lines for this payload. Identical configs are skipped, so
                    // "stereo=1" given twice is added once.
                    options.codecOptions?.flatMap { codecOptions -> codecOptions.parameters ?: listOf() }?.forEach { parameter ->
                        if (fmtp.none { fmtp -> fmtp.config == parameter }) {
                            fmtp.add(Fmtp(rtpParam.payload, parameter))
                        }
                    }

                    it.rtp = listOf<Rtp>(rtpParam).toMutableList()
                    it.rtcpFb = rtcpFb?.toMutableList()
                    it.fmtp = fmtp.toMutableList()
                    // The payload list becomes this single payload, which matches the single rtp
                    // entry set above.
                    it.payloads = rtpParam.payload.toString()
                }
            }
            it
        }

        // The written SDP keeps the original offer type.
        offer = SessionDescription(offer.type, SDPUtils.write(parsedSDP))

        // The transceiver is captured so that setAnswerHandler can act on it, and its mid is
        // returned to identify the sent track.
        val awaitAnswerCallback: AnswerCallback = { answer -> setAnswerHandler(answer, trans) }
        return MediaHandlerSendResult(trans.mid, offer, awaitAnswerCallback)
    }

    override suspend fun stopSending(localId: String): MediaGenericHandlerResult {
        _assertSendDirection()
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: stopSending for localId: $localId")

        // Lookup by localId; the same guard is repeated in every per-track method below.
        val trans = mapMidTransceiver[localId] ?: throw Error("Associated RtpTransceiver not found")
        // The track is cleared, the sender removed and the transceiver set to Inactive before the
        // offer is created, so the new offer reflects the stopped sender.
        trans.sender.replaceTrack(null)
        _pc.removeTrack(trans.sender)
        trans.direction = RtpTransceiverDirection.Inactive

        val offer = _pc.createOffer(OfferAnswerOptions())
        _pc.setLocalDescription(offer)

        val awaitAnswerCallback: suspend (SessionDescription) -> Unit = { answer ->
            stopSendingCallback(localId, answer)
        }

        return MediaGenericHandlerResult(offer, awaitAnswerCallback)
    }

    override suspend fun replaceTrack(localId: String, track: MediaStreamTrack?) {
        _assertSendDirection()
        if (track != null) {
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: replaceTrack() with localId=$localId, trackId=${track.id}")
        } else {
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: replaceTrack() localId=$localId with no track")
        }
        val trans = mapMidTransceiver[localId] ?: throw Error("Associated RtpTransceiver not found")
        // Swaps the sender's track without creating an offer; a null track leaves the sender with
        // no track.
        trans.sender.replaceTrack(track)
    }

    override suspend fun setMaxSpatialLayer(localId: String, spatialLayer: Long) {
        _assertSendDirection()
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: setMaxSpatialLayer() with localId=$localId spatialLayer=$spatialLayer")
        val trans = mapMidTransceiver[localId] ?: throw Error("Associated RtpTransceiver not found")
        val parameters = trans.sender.parameters

        // Encodings with an index up to spatialLayer stay active. With three encodings and
        // spatialLayer 1, indices 0 and 1 are active and 2 is not; a negative value deactivates
        // all of them.
        parameters.encodings.forEachIndexed { idx, encoding ->
            encoding.active = idx <= spatialLayer
        }

        // Assigning the parameters back is what applies the change to the sender.
        trans.sender.parameters = parameters
    }

    override suspend fun setRtpEncodingParameters(localId: String, params: Any) {
        _assertSendDirection()
        logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: setRtpEncodingParameters() with localId=$localId params=$params")
        val trans = mapMidTransceiver[localId] ?: throw Error("Associated RtpTransceiver not found")
        val parameters = trans.sender.parameters
        // params must be an RtpEncodingParameters, or the cast throws ClassCastException; the same
        // values are applied to every encoding of the sender.
        parameters.encodings.forEach { UnifiedPlanUtils.setEncodingParameters(it, params as RtpEncodingParameters) }
        trans.sender.parameters = parameters
    }

    // Receive Methods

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

    // Getter Methods

    override suspend fun getSenderStats(localId: String): RtcStatsReport {
        _assertSendDirection()
        val trans = mapMidTransceiver[localId] ?: throw Error("Associated RtpTransceiver not found")
        // Stats are scoped to this transceiver's sender, unlike getTransportStats, which covers
        // the whole connection.
        return _pc.getSenderStats(trans.sender)
    }

    override suspend fun getReceiverStats(localId: String): RtcStatsReport {
        _assertRecvDirection()
        // Receivers are looked up in a separate map, mapMidReceiver, keyed by the same kind of
        // localId.
        val recv = mapMidReceiver[localId] ?: throw Error("Associated RtpReceiver not found")
        return _pc.getReceiverStats(recv)
    }

    // asserts
    private fun _assertSendDirection() {
        // A handler whose direction is neither SendOnly nor RecvOnly fails both this check and the
        // receive check.
        if (_direction != RtpTransceiverDirection.SendOnly) {
            throw Error("Method can just be called for handlers with send direction")
        }
    }

    private fun _assertRecvDirection() {
        if (_direction != RtpTransceiverDirection.RecvOnly) {
            throw Error("Method can just be called for handlers with recv direction")
        }
    }

    private suspend fun _generateOffer(): SessionDescription {
        val offer = _pc.createOffer(OfferAnswerOptions())
        _pc.setLocalDescription(offer)
        return offer
    }

    private suspend fun _setAnswer(answer: SessionDescription) {
        _pc.setRemoteDescription(answer)
    }

    private suspend fun _addEventListeners() {
        // Each listener is its own collector launched in coroutineScope, so events keep flowing to
        // observer until that scope is cancelled.
        _pc.onIceConnectionStateChange.onEach {
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: IceConnectionStateChange: ${it.name}")
            // Checking maps to Connecting, both Connected and Completed map to Connected, and
            // Failed, Disconnected and Closed map directly; any other state is only logged.
            when (it) {
                IceConnectionState.Checking -> {
                    observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.ConnectionStateChange(SfuMediaConnectionState.Connecting)))
                }

                IceConnectionState.Connected -> {
                    observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.ConnectionStateChange(SfuMediaConnectionState.Connected)))
                }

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
                    logger?.traceLog("Unknown IceConnectionState")
                }
            }
        }.launchIn(coroutineScope)
        _pc.onIceCandidate.onEach {
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: IceCandidate: ${it.candidate}")
            // Every gathered candidate is forwarded unchanged for the caller to deliver to the
            // remote side.
            observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.IceCandidate(it)))
        }.launchIn(coroutineScope)

        _pc.onNegotiationNeeded.onEach {
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: NegotiationNeeded")
            observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.NegotiationNeeded))
        }.launchIn(coroutineScope)

        _pc.onIceGatheringState.onEach {
            logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: IceGatheringState: ${it.name}")
            // Only Gathering and Complete are forwarded; other gathering states are ignored
            // without logging.
            when (it) {
                IceGatheringState.Gathering -> {
                    observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.IceGatheringStateChange(IceGatheringState.Gathering)))
                }

                IceGatheringState.Complete -> {
                    observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.IceGatheringStateChange(IceGatheringState.Complete)))
                }

                else -> {
                }
            }
        }.launchIn(coroutineScope)

        // For each data channel opened by the remote side, four collectors are started: open,
        // close and error are logged, and messages are forwarded through dataChannelMessageEmit.
        _pc.onDataChannel.onEach { dataChannel ->
            dataChannel.onOpen.onEach { dataChannelOpenLog(dataChannel) }.launchIn(coroutineScope)
            dataChannel.onClose.onEach { dataChannelCloseLog(dataChannel) }.launchIn(coroutineScope)
            dataChannel.onError.onEach { dataChannelErrorLog(it, dataChannel) }.launchIn(coroutineScope)
            dataChannel.onMessage.onEach { dataChannelMessageEmit(it, dataChannel) }.launchIn(coroutineScope)
        }.launchIn(coroutineScope)
    }
}
