/*
 * Wraps one WebRTC PeerConnection as a one-way handler. init builds the connection from the run
 * options. connect and restartIce create and set local offers, while send and stopSending add or
 * retire transceivers; each of these returns the offer along with a callback for the caller to run
 * later. The direction fixed in init gates every send-side and receive-side method, and _pc,
 * _configuration and _direction are lateinit, so init must run before any other call. ICE state,
 * candidate, negotiation and gathering events are collected in coroutineScope and republished on
 * observer as HiveEmitData tagged with names such as "@icecandidate".
 */
package io.evbenor.media.hive.handlers

import io.evbenor.media.handlers.sdp.Fmtp
import io.evbenor.media.handlers.sdp.UnifiedPlanUtils
import io.evbenor.media.hive.HiveConnectionState
import io.evbenor.media.hive.HiveEmitData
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
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Every flow collector this handler starts is launched in coroutineScope, so the collectors live
 * exactly as long as that scope.
 */
class HiveUnifiedPlan(
  val coroutineScope: CoroutineScope,
  internal val logger: IMediaClientLogger?,
) : HiveHandlerInterface() {
  companion object {
    /**
     * The returned factory object is typed as a no-argument function that yields a handler, and it
     * is built with the given logger.
     */
    fun createFactory(
      logger: IMediaClientLogger? = null,
    ): () -> HiveHandlerInterface = HiveUnifiedPlanFactory(logger)
  }

  override val name = "UnifiedPlan"

   /**
    * Reading this before init has assigned it throws UninitializedPropertyAccessException, and so
    * does the pc getter that wraps it.
    */
   lateinit var _pc: PeerConnection
  private lateinit var _configuration: RtcConfiguration
  private lateinit var _direction: RtpTransceiverDirection
  private var _transportReady = false

  override val pc: PeerConnection
    get() = _pc

  /**
   * The isInitialized guard makes close before init a no-op; only an Error thrown by pc.close() is
   * caught and logged.
   */
  override fun close() {
    logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: close()")

    if (this::_pc.isInitialized) {
      try {
        _pc.close()
      } catch (error: Error) {
        logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: pc.close() $error")
      }
    }
  }

  /**
   * This MutableSharedFlow has the default settings (no replay, no buffer), so emit waits for the
   * current subscribers, and an event emitted while nobody collects is lost.
   */
  public val observer = MutableSharedFlow<HiveEmitData>()

  override suspend fun init(options: HiveHandlerRunOptions) {
    logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: init()")

    _direction = options.direction
    // Each setting takes the additionalSettings entry if it casts to the expected type, then the
    // matching options field, then a default. For example, a String stored under
    // "iceTransportPolicy" fails the cast and falls through to options.iceTransportPolicy, or to
    // All.
    val iceServers = options.additionalSettings?.get("iceServers") as? List<IceServer> ?: options.iceServers ?: listOf()
    val iceTransportPolicy = options.additionalSettings?.get("iceTransportPolicy") as? IceTransportPolicy ?: options.iceTransportPolicy ?: IceTransportPolicy.All
    // bundlePolicy and rtcpMuxPolicy have no options field, so they fall back straight to
    // MaxBundle and Require.
    val bundlePolicy = options.additionalSettings?.get("bundlePolicy") as? BundlePolicy ?: BundlePolicy.MaxBundle
    val rtcpMuxPolicy = options.additionalSettings?.get("rtcpMuxPolicy") as? RtcpMuxPolicy ?: RtcpMuxPolicy.Require

    _configuration = RtcConfiguration(

          bundlePolicy ,
        iceServers = iceServers,
        iceTransportPolicy = iceTransportPolicy ,
        rtcpMuxPolicy = rtcpMuxPolicy,)
    // _configuration is kept so that updateIceServers can rebuild it with only the server list
    // changed.
    _pc = PeerConnection(
      _configuration,
    )

        // The track listener is attached right after the connection is created, before the other
        // listeners, and it gets the full run options.
        _pc.onTrack.onEach(
        HiveUnifiedPlanTrackListener(this, options)
    )
          .launchIn(coroutineScope)


    // Add listeners
    _addEventListeners()
  }

  override suspend fun connect(): HiveGenericHandlerResult {

    // Local data channel
    val dc = _pc.createDataChannel("dyte")!!

    val offer = _pc.createOffer(OfferAnswerOptions())
    _pc.setLocalDescription(offer)
    // The caller sends offer to the remote side and later runs this callback, which is built
    // around this handler and the local channel.
    val callback = HiveUnifiedPlanConnectCallback(this,dc)

      return HiveGenericHandlerResult(offer,callback)
  }

  override suspend fun   updateIceServers(iceServers: List<IceServer>) {
    logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: updateIceServers()")

    // Only iceServers changes here. Every other field keeps the value given at init.
    val configuration = RtcConfiguration(_configuration.bundlePolicy, iceServers, _configuration.iceTransportPolicy, _configuration.rtcpMuxPolicy)


    // The same connection is reconfigured in place; no new offer is made here.
    _pc.setConfiguration(configuration)
     }


  override suspend fun restartIce(): HiveGenericHandlerResult {
    logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: restartIce()")


    // Unlike connect, this offer is created with the flag set to true, and it is applied locally
    // before the caller gets it.
    val offer = _pc.createOffer(OfferAnswerOptions(true))
    _pc.setLocalDescription(offer)

    val callback = HiveUnifiedPlanRestartIceCallback(this)

        return HiveGenericHandlerResult(offer,callback)

  }

  override suspend fun getTransportStats(): RtcStatsReport {
    return _pc.getStats()
  }

  /**
   * Only the offer in its original form is set locally. The codec-trimmed copy built below is only
   * returned to the caller.
   */
  override suspend fun send(options: HiveHandlerSendOptions): HiveHandlerSendResult {
    logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: Send for ${options.track.kind}")

    _assertSendDirection()


    _pc.addTransceiver(
        options.track, options.track.kind , CommonRtpTransceiverInit(
          RtpTransceiverDirection.SendOnly,
          listOf(options.stream),
          sendEncodings = options.encodings ?: listOf(),
              )
    )
    // This takes the newest transceiver, relying on addTransceiver having appended it at the end
    // of the list.
    val transceiver = _pc.getTransceivers().last()

    val offer  = _pc.createOffer(OfferAnswerOptions())
    _pc.setLocalDescription(offer)

      // The DTX change applies only where the exact text "minptime=10;useinbandfec=1" appears;
      // otherwise the SDP is unchanged apart from the NACK line.
      val offerAfterRecreatingSDP =
          if(options.codecOptions?.name == "opus") {
            // Enable DTX.
            val offerSdpWithDtx = offer.sdp.replace(
                "minptime=10;useinbandfec=1" ,
                "minptime=10;useinbandfec=1;usedtx=1"
            )

            // Add NACK feedback for payload 111.
            val offerSdpWithNack = offerSdpWithDtx + "a=rtcp-fb:111 nack\r\n"

            // The NACK attribute is appended to the end of the SDP text, so it falls in the last
            // media section.
            SessionDescription(
                offer.type,
                offerSdpWithNack ,
            )
          } else {
            null
          }


    // Get RTP parameters
    var ssrc: Long? = null

    // The munged SDP is used when the codec is opus; otherwise the original offer text is used.
    var  sdp = offerAfterRecreatingSDP?.sdp ?: offer.sdp
    var  sdpObject = SDPUtils.parse(sdp)

     // Each media section is changed in place, so SDPUtils.write(sdpObject) below picks up the
     // edits. Sections are matched by kind, for example "audio" for an audio track.
     val  updatedMedia = sdpObject.media.map { mediaObject ->
       if (mediaObject.type == options.track.kind.toString().lowercase()) {
       // ssrc is overwritten for each matching section, so the last matching section supplies the
       // value, or null if it lists no SSRCs.
       ssrc = mediaObject.ssrcs?.firstOrNull()?.id

        // If no rtp entry has the requested codec name, the section keeps all its codecs.
        val caps = mediaObject.rtp?.find { rtp ->
          rtp.codec == options.codecOptions?.name
        }
        // The section is cut down to the chosen payload. For example, with opus on 111 and other
        // codecs listed, rtp becomes [opus], payloads becomes "111", and rtcpFb and fmtp keep only
        // entries for 111.
        if (caps != null) {
          val rtcpFb = mediaObject.rtcpFb?.filter { rtcpFb ->
            rtcpFb.payload == caps.payload
          }
          val fmtp = mediaObject.fmtp?.filter { fmtp ->
            fmtp.payload == caps.payload
          }?.toMutableList() ?: mutableListOf()

          // eg: minptime=10;useinbandfec=1
          // [minptime=10,useinbandfec=1]
          options.codecOptions?.parameters?.forEach {p ->

            val doesExist = fmtp.any { f -> f.config ==  p}
            // A parameter is added only when no fmtp line for this payload has exactly that config
            // string. So "stereo=1" is added as its own line next to "minptime=10;useinbandfec=1",
            // not merged into it.
            if (!doesExist) fmtp.add(Fmtp(caps.payload, p))
          }

          mediaObject.rtp = mutableListOf(caps)
          mediaObject.rtcpFb = rtcpFb?.toMutableList()
          mediaObject.fmtp = fmtp.toMutableList()
          mediaObject.payloads = caps.payload.toString()
         }
       }
       mediaObject
     }

    // The returned offer keeps the original type but carries the rewritten SDP text.
    var updatedOffer = SessionDescription(
        offer.type,
        SDPUtils.write(sdpObject),
    )


    // invoke is taken as a function reference on a callback built with the new transceiver, for
    // the caller to run once the remote side replies.
    val callback = HiveUnifiedPlanSendSetAnswer(this,transceiver)::invoke

    return HiveHandlerSendResult(updatedOffer,callback,ssrc)


  }

  /**
   * Throws if localId has no entry in mapMidTransceiver.
   */
  override suspend fun stopSending(localId: String): HiveGenericHandlerResult {
    _assertSendDirection()

    logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: stopSending for localId: $localId")

    val transceiver = mapMidTransceiver[localId]
    if (transceiver == null) {
      throw Error("Associated RtpTransceiver not found")
    }

    // The track is cleared, removed from the connection, and the transceiver is marked Inactive,
    // all before the new offer is created, so that offer reflects the stopped sender.
    transceiver.sender.replaceTrack(null)
    _pc.removeTrack(transceiver.sender)

    transceiver.direction = RtpTransceiverDirection.Inactive

    val offer = _pc.createOffer(OfferAnswerOptions())

    _pc.setLocalDescription(offer)
    // The callback gets the localId, so it can later act on the same mapMidTransceiver entry.
    val callback = HiveUnifiedPlanStopSendingCallback(this,localId)::invoke
         return HiveGenericHandlerResult(offer,callback)

  }

  /**
   * A null track is passed straight to the sender; no renegotiation or offer is produced here.
   */
  override suspend fun replaceTrack(localId: String, track: MediaStreamTrack?) {
    _assertSendDirection()
    if (track != null) {
      logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: replaceTrack() with localId=$localId, trackId=${track.id}")
    } else {
      logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: replaceTrack() localId=$localId with no track")
    }

    val transceiver = mapMidTransceiver[localId]
    if (transceiver == null) {
      throw Error("Associated RtpTransceiver not found")
    }
    transceiver.sender.replaceTrack(track)
  }

  override suspend fun setMaxSpatialLayer(localId: String, spatialLayer: Long) {
    _assertSendDirection()
    logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: setMaxSpatialLayer() with localId=$localId spatialLayer=$spatialLayer")

    val transceiver = mapMidTransceiver[localId]
    if (transceiver == null) {
      throw Error("Associated RtpTransceiver not found")
    }

    val parameters = transceiver.sender.parameters

    // Encodings up to and including spatialLayer stay active. For example, with three encodings
    // and spatialLayer 1, indices 0 and 1 are active and index 2 is turned off; a negative value
    // turns all of them off.
    parameters.encodings.forEachIndexed { idx, encoding ->

      encoding.active = idx <= spatialLayer

    }

    // The edited parameters are written back to the sender.
    transceiver.sender.parameters = parameters

  }

  override suspend fun setRtpEncodingParameters(localId: String, params: Any) {
    _assertSendDirection()

    logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: setRtpEncodingParameters() with localId=$localId params=$params")

    val transceiver = mapMidTransceiver[localId]
    if (transceiver == null) {
      throw Error("Associated RtpTransceiver not found")
    }

    val parameters = transceiver.sender.parameters
    // The same params are applied to every encoding; params that are not an RtpEncodingParameters
    // make the cast throw ClassCastException.
    parameters.encodings.forEach { UnifiedPlanUtils.setEncodingParameters(it, params as RtpEncodingParameters) }
    transceiver.sender.parameters = parameters
  }

  override fun getSenderStats(localId: String): List<RtcStatsReport> {
    _assertSendDirection()

    // The lookup still throws for an unknown localId before the list is returned.
    val transceiver = mapMidTransceiver[localId]
    if (transceiver == null) {
      throw Error("Associated RtpTransceiver not found")
    }

    return emptyList()


  }

  override suspend fun stopReceiving(localId: String): HiveGenericHandlerResult {

    _assertRecvDirection()

    logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: stopReceiving() with localId=$localId")

    throw Error("Method not implemented")
  }

  override suspend fun pauseReceiving(localId: String): HiveGenericHandlerResult {
    _assertRecvDirection()

    logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: pauseReceiving() with localId=$localId")

    throw Error("Method not implemented")
  }

  override suspend fun resumeReceiving(localId: String): HiveGenericHandlerResult {

    _assertRecvDirection()

    logger?.traceLog("DyteMediaClient: UnifiedPlan: resumeReceiving() with localId=$localId")
    throw Error("Method not implemented")
  }

  override suspend fun getReceiverStats(localId: String): List<RtcStatsReport> {
    _assertRecvDirection()
    val transceiver = mapMidTransceiver[localId]
    if (transceiver == null) {
      throw Error("Associated RtpTransceiver not found")
    }

    return emptyList()

  }

  /**
   * _direction comes from init, so each handler serves one direction, and send-side methods throw
   * on a RecvOnly handler.
   */
  private fun _assertSendDirection() {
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
   * Creates a plain offer and sets it locally before returning it, the same two steps connect and
   * stopSending perform inline.
   */
  private suspend fun _generateOffer(): SessionDescription {

    val offer = _pc.createOffer(OfferAnswerOptions())
    _pc.setLocalDescription(offer)

    return offer

  }

  /**
   * Applies the remote answer to the connection.
   */
  private suspend fun _setAnswer(answer: SessionDescription) {
    _pc.setRemoteDescription(answer)
  }

  private suspend fun _addEventListeners() {

    _pc.onIceConnectionStateChange.onEach {
      logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: IceConnectionStateChange: ${it.name}")

      // Checking maps to Connecting, and both Connected and Completed map to Connected. Any other
      // state, such as New, is only logged.
      when (it) {
        IceConnectionState.Checking -> {
          observer.emit(HiveEmitData("@connectionstatechange",HiveConnectionState.Connecting))

        }
        IceConnectionState.Connected -> {

          observer.emit(HiveEmitData("@connectionstatechange", HiveConnectionState.Connected))

        }
        IceConnectionState.Completed -> {

          observer.emit(HiveEmitData("@connectionstatechange", HiveConnectionState.Connected))

        }
        IceConnectionState.Failed -> {
          observer.emit(HiveEmitData("@connectionstatechange", HiveConnectionState.Failed))

        }
        IceConnectionState.Disconnected -> {
          observer.emit(HiveEmitData("@connectionstatechange", HiveConnectionState.Disconnected))

        }
        IceConnectionState.Closed -> {
          observer.emit(HiveEmitData("@connectionstatechange", HiveConnectionState.Closed))

        }

        else -> logger?.traceLog("Unknown IceConnectionState")
      }


    }.launchIn(coroutineScope)

    _pc.onIceCandidate.onEach {
      logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: IceCandidate: ${it.candidate}")

      // The candidate object is forwarded unchanged as the event payload.
      observer.emit(HiveEmitData("@icecandidate", it))

    }.launchIn(coroutineScope)

    _pc.onNegotiationNeeded.onEach {
      logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: NegotiationNeeded")

      observer.emit(HiveEmitData("@negotiationneeded"))

    }.launchIn(coroutineScope)

    _pc.onIceGatheringState.onEach {
      logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: IceGatheringState: ${it.name}")

      // Only Gathering and Complete are republished; other gathering states are logged and
      // dropped.
      when (it) {
        IceGatheringState.Gathering -> {


          observer.emit(HiveEmitData("@icegatheringstatechange", IceGatheringState.Gathering))


        }
        IceGatheringState.Complete -> {

          observer.emit(HiveEmitData("@icegatheringstatechange", IceGatheringState.Complete))

        }

        else -> {
        }
      }

    }.launchIn(coroutineScope)

    // For each data channel opened by the remote side, four separate collectors are launched for
    // open, close, error and message, each with its own listener holding this handler and the
    // channel.
    _pc.onDataChannel.onEach { channel->

      channel.onOpen.onEach (
              HiveUnifiedPlanDataChannelOpenListener(this,channel))
              .launchIn(coroutineScope)

      channel.onClose.onEach (
              HiveUnifiedPlanDataChannelCloseListener(this,channel))
              .launchIn(coroutineScope)

      channel.onError.onEach (
              HiveUnifiedPlanDataChannelErrorListener(this,channel))
              .launchIn(coroutineScope)

      channel.onMessage.onEach (
              HiveUnifiedPlanDataChannelMessageListener(this, channel))
              .launchIn(coroutineScope)

    }.launchIn(coroutineScope)

  }

}
