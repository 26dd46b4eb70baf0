/*
 * Drives one WebRTC PeerConnection for a single direction (send or receive), with the remote
 * side's SDP built locally by RemoteSdp from parameters handed to run() instead of arriving from a
 * peer. run() must come first: it fixes the direction, creates the RemoteSdp and the
 * PeerConnection, precomputes per-kind sending RTP parameters and starts collecting track and
 * ICE-state flows. On the send side each change is a local offer answered by the RemoteSdp text;
 * on the receive side the RemoteSdp text is the offer and the PeerConnection answers. The first
 * negotiation of either kind calls _setupTransport, which emits "@connect" with the local DTLS
 * parameters and sets _transportReady so it happens once. Transceivers are kept by mid in
 * _mapMidTransceiver; that mid is the localId returned to callers and later used for stats, track
 * replacement, layer control and stopping.
 */
package io.evbenor.media.handlers

import io.evbenor.media.Direction
import io.evbenor.media.DtlsRole
import io.evbenor.media.EmitData
import io.evbenor.media.IceParameters
import io.evbenor.media.NumSctpStreams
import io.evbenor.media.Ortc
import io.evbenor.media.ScalabilityMode
import io.evbenor.media.SctpCapabilities
import io.evbenor.media.SctpStreamParameters
import io.evbenor.media.SdpObject
import io.evbenor.media.SendDataChannelArguments
import io.evbenor.media.common.REASON_DISCONNECTION_CLEANUP
import io.evbenor.media.common.REASON_TRANSPORT_CLOSED
import io.evbenor.media.handlers.sdp.CommonUtils
import io.evbenor.media.handlers.sdp.MediaObject
import io.evbenor.media.handlers.sdp.RemoteSdp
import io.evbenor.media.handlers.sdp.UnifiedPlanUtils
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.SessionDescriptionUtils
import io.evbenor.media.utils.sdp.SDPUtils
import io.evbenor.webrtc.BundlePolicy
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.CommonRtpTransceiverInit
import io.evbenor.webrtc.IceConnectionState
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.OfferAnswerOptions
import io.evbenor.webrtc.PeerConnection
import io.evbenor.webrtc.RtcConfiguration
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtcpMuxPolicy
import io.evbenor.webrtc.RtpEncodingParameters
import io.evbenor.webrtc.RtpTransceiver
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.SessionDescription
import java.util.HashMap
import io.evbenor.webrtc.onIceConnectionStateChange
import io.evbenor.webrtc.onTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Most methods dereference _pc and _remoteSdp with !!, so they throw until run() has assigned
 * them.
 */
class UnifiedPlan(private val logger: IMediaClientLogger) : HandlerInterface() {
  /**
   * Null until run(); while null both direction asserts throw, so no direction-checked method
   * works before run().
   */
  private var _direction: Direction? = null
  private var _remoteSdp: RemoteSdp? = null
  /**
   * Filled in run() with one entry per kind; send() works on a .copy() of the entry and narrows
   * its codecs there, leaving the stored entry in place for the next call.
   */
  private var _sendingRtpParametersByKind: Map<RTCRtpMediaType, LocalRtpParameters> = mutableMapOf()
  /**
   * Remote-side counterpart of the map above, passed as the answer parameters when send() builds
   * the remote answer section.
   */
  private var _sendingRemoteRtpParametersByKind: Map<RTCRtpMediaType, LocalRtpParameters> = mutableMapOf()
  /**
   * Set in run() only when the remote DTLS role is fixed, as the opposite of that role; only the
   * data channel paths read it, while receive() and send() set up the transport as client.
   */
  private var _forcedLocalDtlsrole: DtlsRole? = null
  internal var _pc: PeerConnection? = null
  private lateinit var _configuration: RtcConfiguration
  /**
   * Key is the transceiver mid, which is the localId handed back by send() and receive().
   */
  private var _mapMidTransceiver: HashMap<String, RtpTransceiver> = hashMapOf()
  /**
   * Once true, later data channels reuse the existing m=application section and skip
   * renegotiation.
   */
  private var _hasDataChannelMediaSection = false
  /**
   * Next SCTP stream id for negotiated send channels; it wraps to 0 after SCTP_NUM_STREAMS.OS - 1.
   */
  private var _nextSendSctpStreamId = 0
  private var _transportReady = false

  // local stream for audio and video tracks received from remote
  internal var _lastStream: MediaStream? = null

  override var name = "Unified plan handler"

  /**
   * Normally we will setup the transport once we get a track, but we will need
   * the transport even if there is no track for the datachannel so we will do so we
   * had another private method to set up the transport
   * @param localDtlsRole
   * @param localSdpObject
   */
  private suspend fun _setupTransport(localDtlsRole: DtlsRole, localSdpObject: SdpObject? = null) {

    // A caller that has already parsed an offer or answer passes it in; otherwise the applied
    // local description is parsed, and requireNotNull throws if there is none yet.
    val sdpObject = localSdpObject
      ?: SDPUtils.parse(requireNotNull(_pc?.localDescription?.sdp))

    val dtlsParameters = CommonUtils.extractDtlsParameters(sdpObject)
    // The extracted role is overwritten with the role chosen by the caller, e.g. client for the
    // first send() or receive().
    dtlsParameters.role = localDtlsRole

    // Need to tell the remote transport about our parameters.
    val remoteDtlsRole =
      if (localDtlsRole == DtlsRole.client) DtlsRole.server
      else DtlsRole.client
    // The remote SDP takes the opposite role so both ends agree: local client gives remote server,
    // and anything else gives remote client.
    _remoteSdp?.updateDtlsRole(remoteDtlsRole)

    // This is emitted before the callers apply their local description, so the listener gets the
    // DTLS parameters ahead of the local description.
    observer.emit(EmitData("@connect", mapOf("dtlsParameters" to dtlsParameters)))

    // Set only after the emit returns, so if the emit throws the next negotiation tries the setup
    // again.
    _transportReady = true

  }

  /**
   * Also throws before run(), because _direction is still null.
   */
  private fun _assertSendDirection() {
    if (_direction != Direction.send) throw Exception("method can just be called for handlers with send direction")
  }

  private fun _assertRecvDirection() {
    if (_direction != Direction.recv) throw Exception("method can just be called for handlers with recv direction")
  }

  /**
   * Only Error is caught around the close; an Exception thrown by close() reaches the caller.
   */
  override suspend fun close() {
    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: close()")

    try {
      _pc?.close()
    } catch (error: Error) {
    }
  }

  /**
   * Builds a throwaway PeerConnection with one track-less audio and one video transceiver, creates
   * an offer and reads the capabilities out of its SDP; the connection is closed in finally on
   * success and failure alike.
   */
  override suspend fun getNativeRtpCapabilities(): RtpCapabilities {

    val pc = PeerConnection(
      RtcConfiguration(
        bundlePolicy = BundlePolicy.MaxBundle,
        iceTransportPolicy = IceTransportPolicy.All,
        rtcpMuxPolicy = RtcpMuxPolicy.Require
      )
    )

    try {
      // Before run() _direction is null, so this picks SendOnly.
      val transceiverDirection =
        if (_direction == Direction.recv) RtpTransceiverDirection
          .RecvOnly else RtpTransceiverDirection.SendOnly

      pc.addTransceiver(
        null,
        MediaStreamTrackKind.Audio,
        CommonRtpTransceiverInit(
          direction = transceiverDirection,
          streams = listOf(),
          sendEncodings = listOf()
        )
      )

      pc.addTransceiver(
        null,
        MediaStreamTrackKind.Video,
        CommonRtpTransceiverInit(
          direction = transceiverDirection,
          streams = listOf(),
          sendEncodings = listOf()
        )
      )

      val offer = pc.createOffer(OfferAnswerOptions())


      val localSdpObject = SDPUtils.parse(requireNotNull(offer.sdp))
      return CommonUtils.extractRtpCapabilities(localSdpObject)

    } finally {
      // Close errors are dropped so they neither replace the returned capabilities nor mask an
      // exception from the try block.
      try {
        pc.close()
      } catch (error: Exception) {
      }
    }

  }

  /**
   * Fixed stream counts from SCTP_NUM_STREAMS; no PeerConnection is involved.
   */
  override suspend fun getNativeSctpCapabilities(): SctpCapabilities {
    return SctpCapabilities(
      numStreams = NumSctpStreams(os = SCTP_NUM_STREAMS.OS, mis = SCTP_NUM_STREAMS.MIS)
    )
  }

  /**
   * localId is the mid key; an unknown or already stopped id throws, and _pc!! requires run().
   */
  override suspend fun getReceiverStats(localId: String): RtcStatsReport {
    _assertRecvDirection()

    val transceiver = _mapMidTransceiver[localId]
      ?: throw Exception("associated RTCRtpTransceiver not found")

    return _pc!!.getReceiverStats(
      transceiver.receiver
    )
  }

  override suspend fun getSenderStats(localId: String): RtcStatsReport {
    _assertSendDirection()

    val transceiver = _mapMidTransceiver[localId]
      ?: throw Exception("associated RTCRtpTransceiver not found")

    return _pc!!.getSenderStats(
      transceiver.sender
    )
  }

  /**
   * Returns one report, or an empty list when no PeerConnection exists.
   */
  override suspend fun getTransportStats(): List<RtcStatsReport> {
    val report = _pc?.getStats()
    if (report != null) return listOf(report)
    return listOf()
  }

  /**
   * Adds a section to the remote offer, lets the PeerConnection answer, edits the answer's codec
   * parameters, sets up the transport if needed, applies the answer and then looks up the new
   * transceiver by mid.
   */
  override suspend fun receive(options: HandlerReceiveOptions): HandlerReceiveResult {
    _assertRecvDirection()

    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: receive() ${"[trackId:${options.trackId}, kind:${RTCRtpMediaType.value(options.kind)}]"}");

    // Without a mid in the parameters, the current map size is used, e.g. two stored transceivers
    // give localId "2".
    val localId = options.rtpParameters.mid ?: _mapMidTransceiver.size.toString()

    // The stream id is the RTCP cname, so rtpParameters.rtcp must be non-null or requireNotNull
    // throws.
    _remoteSdp?.receive(
      mid = localId,
      kind = options.kind,
      offerRtpParameters = options.rtpParameters,
      streamId = requireNotNull(options.rtpParameters.rtcp).cname,
      trackId = options.trackId
    )

    // The full remote SDP, including all earlier sections, is reapplied as a new offer each time.
    val offer = SessionDescription(
      SessionDescriptionUtils.fromString("offer"),
      _remoteSdp!!.sdp
    )

    _pc?.setRemoteDescription(offer)

    var answer = _pc!!.createAnswer(OfferAnswerOptions())
    var localSdpObject = SDPUtils.parse(requireNotNull(answer.sdp))
    // The answer must contain a section with this mid, or the !! on the next call throws.
    val answerMediaObject: MediaObject? = localSdpObject.media.find { it.mid == localId }

    // May need to modify codec parameters in the answer based on codec
    // parameters in the offer.
    CommonUtils.applyCodecParameters(options.rtpParameters, answerMediaObject!!)

    // The answer is rewritten from localSdpObject, which holds answerMediaObject, so the codec
    // edits above are carried into it.
    answer = SessionDescription(
      SessionDescriptionUtils.fromString("answer"),
      SDPUtils.write(localSdpObject)
    )

    // The edited answer supplies the DTLS parameters, and this runs before setLocalDescription so
    // "@connect" precedes it.
    if (!_transportReady) _setupTransport(DtlsRole.client, localSdpObject)

    _pc?.setLocalDescription(answer)

    val transceivers = _pc?.getTransceivers()
    // Transceivers only carry their mid once the answer is applied, so this lookup must follow
    // setLocalDescription.
    val transceiver = transceivers?.find { it.mid == localId }
      ?: throw Exception("new RTCRtpTransceiver not found")

    // Store in the map.
    _mapMidTransceiver.forEach { entry ->
      val mid = entry.key
      // Existing entries are refreshed with the transceiver currently reporting the same mid; mids
      // not found keep their old object.
      val newTransceiver = transceivers?.find { candidate -> candidate.mid == mid }
      if (newTransceiver != null) {
        _mapMidTransceiver[mid] = newTransceiver
      }
    }
    _mapMidTransceiver[localId] = transceiver

    // _lastStream comes from the onTrack collector started in run(); it throws here if no track
    // event has yet delivered a stream.
    val stream = _lastStream ?: throw Exception("Stream not found")

    return HandlerReceiveResult(
      localId = localId,
      track = requireNotNull(transceiver.receiver.track),
      rtpReceiver = transceiver.receiver,
      stream = stream
    )
  }

  /**
   * Creates the channel on the stream id chosen by the remote parameters; only the first data
   * channel adds the SCTP section and renegotiates.
   */
  override suspend fun receiveDataChannel(options: HandlerReceiveDataChannelOptions): HandlerReceiveDataChannelResult {
    _assertRecvDirection()

    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: receiveDataChannel()");

    // The stream id comes from the remote parameters. A null ordered throws here; an absent
    // maxPacketLifeTime or maxRetransmits (a reliable channel) is the engine's unset -1.
    val dataChannel = _pc?.createDataChannel(
      options.label,
      options.sctpStreamParameters.streamId,
      options.sctpStreamParameters.ordered!!,
      options.sctpStreamParameters.maxPacketLifeTime ?: -1,
      options.sctpStreamParameters.maxRetransmits ?: -1,
      options.protocol
    )!!

    // First data channel only: the remote offer gains an SCTP section and the PeerConnection
    // answers it.
    if (!_hasDataChannelMediaSection) {
      _remoteSdp?.receiveSctpAssociation()

      val offer = SessionDescription(
        SessionDescriptionUtils.fromString("offer"),
        _remoteSdp!!.sdp
      )

      _pc?.setRemoteDescription(offer)

      val answer = _pc!!.createAnswer(OfferAnswerOptions())

      if (!_transportReady) {
        val localSdpObject = SDPUtils.parse(requireNotNull(answer.sdp))
        // Uses the role derived from the remote DTLS role in run(), or client when that role was
        // auto.
        val role = _forcedLocalDtlsrole ?: DtlsRole.client
        _setupTransport(role, localSdpObject)
      }

      _pc?.setLocalDescription(answer)
      _hasDataChannelMediaSection = true

    }

    return HandlerReceiveDataChannelResult(dataChannel = dataChannel)
  }

  /**
   * options.track may be null; the lookup throws for an unknown localId.
   */
  override suspend fun replaceTrack(options: ReplaceTrackOptions) {

    _assertSendDirection()

    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: replaceTrack() ${"[localId:${options.localId}, track.id${options.track?.id}"}");

    val transceiver = _mapMidTransceiver[options.localId]
      ?: throw Exception("associated RTCRtpTransceiver not found")

    transceiver.sender.replaceTrack(
      track = options.track
    )
  }

  /**
   * The ICE parameters in the remote SDP are updated in every case, but renegotiation happens only
   * once the transport is ready.
   */
  override suspend fun restartIce(iceParameters: IceParameters) {
    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: restartIce()");

    _remoteSdp?.updateIceParameters(iceParameters)

    if (!_transportReady) return;

    // The send side offers with iceRestart and takes the RemoteSdp text as answer; the receive
    // side takes it as offer and answers.
    if (_direction == Direction.send) {
      val offer = _pc?.createOffer(
        OfferAnswerOptions(
          iceRestart = true
        )
      )!!
      _pc?.setLocalDescription(offer)

      val answer = SessionDescription(
        SessionDescriptionUtils.fromString("answer"),
        _remoteSdp!!.sdp
      )

      _pc?.setRemoteDescription(answer)
    } else {
      val offer = SessionDescription(
        SessionDescriptionUtils.fromString("offer"),
        _remoteSdp!!.sdp
      )

      _pc?.setRemoteDescription(offer)

      val answer = _pc?.createAnswer(OfferAnswerOptions())!!
      _pc?.setLocalDescription(answer)
    }
  }

  /**
   * Must run before any other negotiating method, since it sets the direction, _remoteSdp, _pc and
   * _configuration they rely on.
   */
  override suspend fun run(options: HandlerRunOptions) {
    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: run()");

    _direction = options.direction

    _remoteSdp = RemoteSdp(
      iceParameters = options.iceParameters,
      iceCandidates = options.iceCandidates,
      dtlsParameters = options.dtlsParameters,
      sctpParameters = options.sctpParameters
    )

    // extendedRtpCapabilities must be non-null, or the !! throws before any PeerConnection exists.
    _sendingRtpParametersByKind = mutableMapOf(
      RTCRtpMediaType.RTCRtpMediaTypeAudio to Ortc.getSendingRtpParameters(
        kind = RTCRtpMediaType.RTCRtpMediaTypeAudio,
        extendedRtpCapabilities = options.extendedRtpCapabilities!!
      ),
      RTCRtpMediaType.RTCRtpMediaTypeVideo to Ortc.getSendingRtpParameters(
        kind = RTCRtpMediaType.RTCRtpMediaTypeVideo,
        extendedRtpCapabilities = options.extendedRtpCapabilities!!
      )
    )

    _sendingRemoteRtpParametersByKind = mutableMapOf(
      RTCRtpMediaType.RTCRtpMediaTypeAudio to Ortc.getSendingRemoteRtpParameters(
        kind = RTCRtpMediaType.RTCRtpMediaTypeAudio,
        extendedRtpCapabilities = options.extendedRtpCapabilities!!
      ),
      RTCRtpMediaType.RTCRtpMediaTypeVideo to Ortc.getSendingRemoteRtpParameters(
        kind = RTCRtpMediaType.RTCRtpMediaTypeVideo,
        extendedRtpCapabilities = options.extendedRtpCapabilities!!
      )
    )

    // auto leaves the forced role null; server gives local client, and any other fixed role gives
    // local server.
    if (options.dtlsParameters.role != DtlsRole.auto) {
      _forcedLocalDtlsrole =
        if (options.dtlsParameters.role == DtlsRole.server) DtlsRole.client
        else DtlsRole.server
    }

    val constraints = options.proprietaryConstraints.ifEmpty {
      mutableMapOf(
        "mandatory" to listOf<Any>(), "optional" to listOf(
          mapOf(
            "DtlsSrtpKeyAgreement" to true
          )
        )
      )
    }.toMutableMap()
    constraints["optional"] = listOf(constraints["optional"], mapOf("DtlsSrtpKeyAgreement" to true))

    var iceServers: List<IceServer> = options.iceServers
    // A null policy falls back to All.
    var policy =
      if (options.iceTransportPolicy != null) options.iceTransportPolicy
      else IceTransportPolicy.All
    _configuration = RtcConfiguration(
      bundlePolicy = BundlePolicy.MaxBundle,
      iceServers = iceServers,
      iceTransportPolicy = policy ?: IceTransportPolicy.All,
      rtcpMuxPolicy = RtcpMuxPolicy.Require
    )
    _pc = PeerConnection(_configuration)


    // The remote stream of the newest track, which receive() hands on with it.
    CoroutineScope(Dispatchers.Unconfined).launch(start = CoroutineStart.UNDISPATCHED) {
      // Each track event overwrites the stream, so receive() hands on the stream of the most
      // recent track.
      _pc!!.onTrack.collect { _lastStream = it.streams.firstOrNull() }
    }

    // ICE states map to "@connectionstatechange" strings; Connected and Completed both report
    // connected, and unlisted states emit nothing.
    CoroutineScope(Dispatchers.Default).async(start = CoroutineStart.UNDISPATCHED) {
      _pc?.onIceConnectionStateChange?.collect {
        when (it) {
          IceConnectionState.Checking -> {
            observer.emit(
              EmitData("@connectionstatechange", mapOf("state" to "connecting"))
            )
          }
          IceConnectionState.Connected, IceConnectionState.Completed -> {
            observer.emit(
              EmitData("@connectionstatechange", mapOf("state" to "connected"))
            )
          }
          IceConnectionState.Failed -> {
            observer.emit(
              EmitData("@connectionstatechange", mapOf("state" to "failed"))
            )
          }
          IceConnectionState.Disconnected -> {
            observer.emit(
              EmitData("@connectionstatechange", mapOf("state" to "disconnected"))
            )
          }
          IceConnectionState.Closed -> {
            observer.emit(
              EmitData("@connectionstatechange", mapOf("state" to "closed"))
            )
          }
          else -> {
            // Not a state we're interested in
          }
        }
      }
    }

    // The state at this moment is also emitted once, with the same mapping as the listener above.
    // Connected and Completed are reported as connected; unlisted states emit nothing.
    when (_pc?.iceConnectionState) {
      IceConnectionState.Checking -> {
        observer.emit(
          EmitData("@connectionstatechange", mapOf("state" to "connecting"))
        )
      }
      IceConnectionState.Connected, IceConnectionState.Completed -> {
        observer.emit(
          EmitData("@connectionstatechange", mapOf("state" to "connected"))
        )
      }
      IceConnectionState.Failed -> {
        observer.emit(
          EmitData("@connectionstatechange", mapOf("state" to "failed"))
        )
      }
      IceConnectionState.Disconnected -> {
        observer.emit(
          EmitData("@connectionstatechange", mapOf("state" to "disconnected"))
        )
      }
      IceConnectionState.Closed -> {
        observer.emit(
          EmitData("@connectionstatechange", mapOf("state" to "closed"))
        )
      }
      else -> {
        // Not a state we're interested in
      }
    }
  }

  /**
   * Adds a send-only transceiver, offers, optionally adds VP9 legacy simulcast, applies the offer,
   * builds the remote answer section from the resulting parameters and stores the transceiver
   * under its mid.
   */
  override suspend fun send(options: HandlerSendOptions): HandlerSendResult {
    _assertSendDirection()

    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: send() ${"[kind:${options.track.kind}, track.id:${options.track.id}"}");

    // Rids are set only with several encodings, e.g. three encodings get r0, r1 and r2; a single
    // encoding keeps its own rid.
    if (options.encodings.size > 1) {
      options.encodings.forEachIndexed { idx, encoding ->
        encoding.rid = "r${idx}"
      }
    }

    // The kind is looked up through its string form, and the !! below throws if no parameters
    // exist for it.
    val sendingRtpParameters: LocalRtpParameters? = _sendingRtpParametersByKind[
      RTCRtpMediaType.fromString(options.track.kind.toString())
    ]?.copy()

    sendingRtpParameters?.codecs =
      Ortc.reduceCodecs(
        sendingRtpParameters!!.codecs, options.codec
      ).toMutableList()

    // The same codec narrowing is applied so both sides of the answer agree on options.codec.
    val sendingRemoteRtpParameters = _sendingRemoteRtpParametersByKind[
      RTCRtpMediaType.fromString(
        options.track.kind.toString()
      )
    ]?.copy()

    if (sendingRemoteRtpParameters != null) {
      sendingRemoteRtpParameters.codecs =
        Ortc.reduceCodecs(
          sendingRemoteRtpParameters.codecs, options.codec
        ).toMutableList()
    }

    // Read before the transceiver is added; idx picks this sender's m-section in the local offer
    // and reuseMid is passed to _remoteSdp.send.
    val mediaSectionIdx = _remoteSdp?.getNextMediaSectionIdx()!!

    val transceiver = _pc?.addTransceiver(
      options.track,
      options.track.kind,
      CommonRtpTransceiverInit(
        direction = RtpTransceiverDirection.SendOnly,
        streams = listOf(options.stream),
        sendEncodings = options.encodings
      )
    )

    // The offer is parsed here for the transport setup, which runs before any local description is
    // applied.
    var offer = _pc!!.createOffer(OfferAnswerOptions())
    var offerLocalSdpObject = SDPUtils.parse(offer.sdp)

    if (!_transportReady) {
      _setupTransport(DtlsRole.client, offerLocalSdpObject)
    }

    var legacySimulcast = false

    val layers = ScalabilityMode.parse(options.encodings)

    // Only a single encoding with several spatial layers and VP9 as the first narrowed codec
    // qualifies, e.g. three spatial layers add three streams to the offer's section.
    if (options.encodings.size == 1 && layers.spatialLayers > 1) {
      val mimeType = sendingRtpParameters!!.codecs.first().mimeType

      if (mimeType?.lowercase() == "video/vp9") {
        logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: send() | enabling legacy simulcast for VP9 SVC");

        legacySimulcast = true
        val localSdpObject = SDPUtils.parse(offer.sdp)
        val offerMediaObject = localSdpObject.media[mediaSectionIdx.idx]

        UnifiedPlanUtils.addLegacySimulcast(
          offerMediaObject = offerMediaObject,
          numStreams = layers.spatialLayers
        )

        offer = SessionDescription(
          SessionDescriptionUtils.fromString("offer"),
          SDPUtils.write(localSdpObject)
        )

      }
    }

    // The offer, possibly rewritten for simulcast, is parsed and written again before it is
    // applied.
    _pc?.setLocalDescription(
      SessionDescription(
        SessionDescriptionUtils.fromString("offer"),
        SDPUtils.write(SDPUtils.parse(offer.sdp))
      )
    )

    // The mid is assigned only once the offer is applied, so it is read after setLocalDescription;
    // the !! throws if it is still null.
    val localId = transceiver?.mid!!
    sendingRtpParameters!!.mid = localId

    // Re-parsed from the applied local description, not the offer, so the section used below
    // matches what the PeerConnection holds.
    var localSdpObject = SDPUtils.parse(_pc!!.localDescription?.sdp!!)
    val offerMediaObject = localSdpObject.media[mediaSectionIdx.idx]

    sendingRtpParameters.rtcp?.cname = CommonUtils.getCname(offerMediaObject)

    // With no encodings, the SDP-derived list is used and its first entry gets scale 1.0. With
    // one, the caller's values are set on the first SDP entry, and only that entry is kept for VP9
    // legacy simulcast. With several, the caller's list is used as given.
    if (options.encodings.isEmpty()) {
      sendingRtpParameters.encodings =
        UnifiedPlanUtils.getRtpEncodings(offerMediaObject)
      sendingRtpParameters.encodings!![0].scaleResolutionDownBy = 1.0
    } else if (options.encodings.size == 1) {
      var newEncodings = UnifiedPlanUtils.getRtpEncodings(offerMediaObject).toMutableList()
      UnifiedPlanUtils.setEncodingParameters(newEncodings[0], options.encodings[0])

      // For VP9 SVC keep only the first encoding.
      if (legacySimulcast) newEncodings = mutableListOf<CommonRtpEncodingParameters>(newEncodings[0])

      sendingRtpParameters.encodings = newEncodings
    } else {
      sendingRtpParameters.encodings = options.encodings
    }

    // sendingRemoteRtpParameters must exist for this kind or the !! throws.
    _remoteSdp?.send(
      offerMediaObject = offerMediaObject,
      reuseMid = mediaSectionIdx.reuseMid,
      offerRtpParameters = sendingRtpParameters,
      answerRtpParameters = sendingRemoteRtpParameters!!,
      codecOptions = options.codecOptions,
      extmapAllowMixed = true
    )

    val answer = SessionDescription(
      SessionDescriptionUtils.fromString("answer"),
      _remoteSdp!!.sdp
    )

    // The answer is the whole RemoteSdp text, covering every section added so far.
    _pc?.setRemoteDescription(answer)

    // Stored only after negotiation has succeeded, so a failed send() leaves no entry.
    _mapMidTransceiver[localId] = transceiver

    return HandlerSendResult(
      localId = localId,
      rtpParameters = sendingRtpParameters,
      rtpSender = transceiver.sender
    )
  }

  /**
   * Opens a negotiated channel on the next local stream id; the first channel also renegotiates to
   * add the m=application section.
   */
  override suspend fun sendDataChannel(options: SendDataChannelArguments): HandlerSendDataChannelResult {
    _assertSendDirection()

    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: sendDataChannel()");

    // With negotiated set, the remote end must open the same id, which is returned in
    // sctpStreamParameters; the counter then steps by one and returns to 0 after
    // SCTP_NUM_STREAMS.OS - 1.
    val streamId = this._nextSendSctpStreamId

    val dataChannel = _pc?.createDataChannel(
      label = options.label!!,
      id = streamId,
      ordered = options.ordered!!,
      maxPacketLifeTime = options.maxPacketLifeTime ?: -1,
      maxRetransmits = options.maxRetransmits ?: -1,
      protocol = options.protocol!!,
      negotiated = true
    )!!

    // Increase next id.
    this._nextSendSctpStreamId = ++this._nextSendSctpStreamId % SCTP_NUM_STREAMS.OS;

    // If this is the first DataChannel we need to create the SDP answer with
    // m=application section.
    if (!this._hasDataChannelMediaSection) {
      val offer = _pc?.createOffer(OfferAnswerOptions())!!
      val localSdpObject = SDPUtils.parse(offer.sdp)
      // The offer's application section is the one the remote SCTP association is built from.
      val offerMediaObject = localSdpObject.media.find { it.type == "application" }

      if (!_transportReady) {
        val role = _forcedLocalDtlsrole ?: DtlsRole.client
        // Transport setup uses this offer and precedes setLocalDescription, as in send().
        _setupTransport(role, localSdpObject)
      }

      _pc?.setLocalDescription(offer)

      this._remoteSdp?.sendSctpAssociation(offerMediaObject!!)

      val answer = SessionDescription(
        SessionDescriptionUtils.fromString("answer"),
        this._remoteSdp!!.sdp
      )

      _pc?.setRemoteDescription(answer)

      this._hasDataChannelMediaSection = true

    }

    // Returned so the remote side can open the matching stream with the same reliability settings.
    val sctpStreamParameters = SctpStreamParameters(
      streamId = streamId,
      ordered = options.ordered!!,
      maxPacketLifeTime = options.maxPacketLifeTime!!,
      maxRetransmits = options.maxRetransmits!!
    )

    return HandlerSendDataChannelResult(dataChannel, sctpStreamParameters)
  }

  /**
   * Reads the sender parameters, toggles each encoding and writes them back; e.g. spatialLayer 1
   * with three encodings leaves 0 and 1 active and 2 inactive.
   */
  override suspend fun setMaxSpatialLayers(options: SetMaxSpatialLayerOptions) {
    this._assertSendDirection()

    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: setMaxSpatialLayer() ${"[localId:${options.localId}, spatialLayer:${options.spatialLayer}"}");

    val transceiver = this._mapMidTransceiver[options.localId]
      ?: throw Exception("associated RTCRtpTransceiver not found")

    val parameters = transceiver.sender.parameters

    parameters.encodings.forEachIndexed { idx, encoding ->
      if (idx <= options.spatialLayer) {
        encoding.active = true
      } else {
        encoding.active = false
      }
    }

    transceiver.sender.parameters = parameters
  }

  /**
   * The same params are applied to every encoding of the sender before the parameters are written
   * back.
   */
  override suspend fun setRtpEncodingParameters(options: SetRtpEncodingParametersOptions) {
    this._assertSendDirection()


    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: setRtpEncodingParameters() ${"[localId:${options.localId}, params:${options.params}]"}");

    val transceiver = this._mapMidTransceiver[options.localId]
      ?: throw Exception("associated RTCRtpTransceiver not found")

    val parameters = transceiver.sender.parameters

    parameters.encodings.forEach { encoding ->
      UnifiedPlanUtils.setEncodingParameters(encoding, options.params)
    }

    transceiver.sender.parameters = parameters
    transceiver.sender.parameters = parameters
  }

  /**
   * Closes the section in the remote offer, renegotiates as the answerer and only then drops the
   * map entry, so a failure leaves the entry in place.
   */
  override suspend fun stopReceiving(localId: String) {
    _assertRecvDirection()

    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: stopReceiving() ${"[localId:${localId}"}");

    val transceiver = _mapMidTransceiver[localId]
      ?: throw Exception("associated RTCRtpTransceiveer not found")

    _remoteSdp?.closeMediaSection(transceiver.mid)

    val offer = SessionDescription(
      SessionDescriptionUtils.fromString("offer"),
      _remoteSdp!!.sdp
    )

    _pc?.setRemoteDescription(offer)

    val answer = _pc?.createAnswer(OfferAnswerOptions())!!
    _pc?.setLocalDescription(answer)

// Remove from the map.
    _mapMidTransceiver.remove(localId)
  }

  /**
   * For these two reasons it returns before even the direction check, leaving the transceiver and
   * map entry as they are.
   */
  override suspend fun stopSending(localId: String, reason: String?) {
    if (reason == REASON_TRANSPORT_CLOSED || reason == REASON_DISCONNECTION_CLEANUP) return


    this._assertSendDirection()

    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: stopSending() ${"[localId:${localId}]"}");

    val transceiver = this._mapMidTransceiver[localId]
      ?: throw Exception("associated RTCRtpTransceiver not found")

    // The track is detached and removed first; the transceiver is stopped only when the remote SDP
    // reports that the section was closed.
    transceiver.sender.replaceTrack(null)
    _pc?.removeTrack(transceiver.sender)
    val closed = this._remoteSdp?.closeMediaSection(transceiver.mid)
    if (closed == true) transceiver.stop()
    // The new local offer is answered with the updated RemoteSdp text, after which the entry is
    // dropped from the map.
    val offer = _pc?.createOffer(OfferAnswerOptions())!!

    _pc?.setLocalDescription(offer)

    val answer = SessionDescription(
      SessionDescriptionUtils.fromString("answer"),
      _remoteSdp!!.sdp
    )
    _pc?.setRemoteDescription(answer)

    // Remove from the map.
    this._mapMidTransceiver.remove(localId)
  }

  /**
   * _configuration is lateinit, so calling this before run() throws; the new servers are not
   * written back into _configuration.
   */
  override suspend fun updateIceServers(iceServers: List<IceServer>) {
    logger.traceLog("MEDIASOUP: Handlers/UnifiedPlan: updateIceServers()");

    // Only the ICE servers change; the policies given at run() stay.
    _pc?.setConfiguration(
      RtcConfiguration(_configuration.bundlePolicy, iceServers, _configuration.iceTransportPolicy, _configuration.rtcpMuxPolicy)
    )
  }
}
