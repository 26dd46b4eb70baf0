// Stand-in of the WebRTC engine (the host, which no registry serves): the peer connection. It
// writes real SDP from its transceivers and channels, applies descriptions and raises the events
// the library waits for; it sends no media and opens no sockets.
package io.evbenor.webrtc

import kotlinx.coroutines.flow.Flow
import java.util.UUID
import kotlin.random.Random

enum class BundlePolicy { Balanced, MaxBundle, MaxCompat }
enum class IceTransportPolicy { None, Relay, NoHost, All }
enum class RtcpMuxPolicy { Negotiate, Require }
enum class IceConnectionState { New, Checking, Connected, Completed, Failed, Disconnected, Closed }
enum class IceGatheringState { New, Gathering, Complete }
enum class PeerConnectionState { New, Connecting, Connected, Disconnected, Failed, Closed }
enum class SessionDescriptionType { Offer, Answer, Pranswer, Rollback }

class IceServer(val urls: List<String>, val username: String? = null, val password: String? = null)

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val candidate: String)

class SessionDescription(val type: SessionDescriptionType, val sdp: String)

class OfferAnswerOptions(val iceRestart: Boolean = false)

class RtcConfiguration(
    val bundlePolicy: BundlePolicy = BundlePolicy.MaxBundle,
    val iceServers: List<IceServer> = emptyList(),
    val iceTransportPolicy: IceTransportPolicy = IceTransportPolicy.All,
    val rtcpMuxPolicy: RtcpMuxPolicy = RtcpMuxPolicy.Require,
)

class PeerConnection(configuration: RtcConfiguration) {
    var configuration = configuration
        private set
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    private val transceivers = mutableListOf<RtpTransceiver>()
    private val channels = mutableListOf<DataChannel>()
    private var applicationMid: String? = null
    /** Mids in the order their sections were first negotiated: later offers keep that order. */
    private val sectionOrder = mutableListOf<String>()
    private var iceUfrag = token(8)
    private var icePwd = token(24)
    private val fingerprint = (1..32).joinToString(":") { "%02X".format(Random.nextInt(256)) }
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var sessionVersion = 1
    private val cname = token(16)

    internal val iceStates = EventFlow<IceConnectionState>()
    internal val gatheringStates = EventFlow<IceGatheringState>()
    internal val peerStates = EventFlow<PeerConnectionState>()
    internal val tracks = EventFlow<TrackEvent>()
    internal val candidates = EventFlow<IceCandidate>()
    internal val negotiation = EventFlow<Unit>()
    internal val remoteChannels = EventFlow<DataChannel>()

    var iceConnectionState = IceConnectionState.New
        private set(value) {
            field = value
            iceStates.emit(value)
        }
    var connectionState = PeerConnectionState.New
        private set(value) {
            field = value
            peerStates.emit(value)
        }

    fun addTransceiver(
        track: MediaStreamTrack?,
        kind: MediaStreamTrackKind,
        init: CommonRtpTransceiverInit,
    ): RtpTransceiver? {
        val transceiver = RtpTransceiver(
            kind, RtpSender(track, init.sendEncodings), RtpReceiver(null), init.direction, init.streams
        )
        transceivers.add(transceiver)
        negotiation.emit(Unit)
        return transceiver
    }

    fun getTransceivers(): List<RtpTransceiver> = transceivers.toList()

    fun removeTrack(sender: RtpSender): Boolean {
        val transceiver = transceivers.find { it.sender === sender } ?: return false
        sender.track = null
        transceiver.direction = when (transceiver.direction) {
            RtpTransceiverDirection.SendRecv -> RtpTransceiverDirection.RecvOnly
            RtpTransceiverDirection.SendOnly -> RtpTransceiverDirection.Inactive
            else -> transceiver.direction
        }
        negotiation.emit(Unit)
        return true
    }

    fun createDataChannel(
        label: String,
        id: Int = -1,
        ordered: Boolean = true,
        maxPacketLifeTime: Int = -1,
        maxRetransmits: Int = -1,
        protocol: String = "",
        negotiated: Boolean = false,
    ): DataChannel? {
        // ordered, maxPacketLifeTime, maxRetransmits, protocol and negotiated are ignored in this
        // stub. In WebRTC they set the channel's delivery rules and whether it is announced to the
        // peer.
        val channel = DataChannel(label, if (id >= 0) id else channels.size * 2 + 1)
        channels.add(channel)
        negotiation.emit(Unit)
        return channel
    }

    /**
     * Plays the remote peer opening a channel: the local end arrives through `onDataChannel`,
     * and the remote end is returned to the caller that plays the server.
     */
    fun openRemoteDataChannel(label: String, id: Int = channels.size * 2): DataChannel {
        val local = DataChannel(label, id)
        channels.add(local)
        remoteChannels.emit(local)
        return local.remote
    }

    /**
     * In this stub only iceServers is taken from the new configuration; the other three policies
     * are silently kept and true is returned. In WebRTC a new iceTransportPolicy is applied, and a
     * changed bundlePolicy or rtcpMuxPolicy is refused with an error.
     */
    fun setConfiguration(configuration: RtcConfiguration): Boolean {
        this.configuration = RtcConfiguration(
            this.configuration.bundlePolicy, configuration.iceServers,
            this.configuration.iceTransportPolicy, this.configuration.rtcpMuxPolicy
        )
        return true
    }

    suspend fun createOffer(options: OfferAnswerOptions): SessionDescription {
        if (options.iceRestart) {
            iceUfrag = token(8)
            icePwd = token(24)
        }
        val taken = transceivers.map { it.mid }.toMutableSet()
        applicationMid?.let { taken.add(it) }
        var next = 0
        fun nextMid(): String {
            while (next.toString() in taken) next++
            return next.toString().also { taken.add(it) }
        }
        transceivers.filter { it.mid.isEmpty() }.forEach { it.mid = nextMid() }
        if (channels.isNotEmpty() && applicationMid == null) applicationMid = nextMid()

        val sections = transceivers.filter { !it.stopped }.map { t ->
            t.mid to mediaSection(t.kind, t.mid, t.direction, "actpass", null, t)
        }.toMutableList()
        applicationMid?.let { sections.add(it to applicationSection(it, "actpass")) }
        sections.forEach { (mid, _) -> if (mid !in sectionOrder) sectionOrder.add(mid) }
        val ordered = sections.sortedBy { (mid, _) -> sectionOrder.indexOf(mid) }.map { it.second }
        return SessionDescription(SessionDescriptionType.Offer, session(ordered))
    }

    suspend fun createAnswer(options: OfferAnswerOptions): SessionDescription {
        val remote = remoteDescription ?: throw IllegalStateException("no remote offer")
        val sections = parseSections(remote.sdp).map { s ->
            if (s.kind == null) {
                applicationSection(s.mid, "active")
            } else {
                val t = transceivers.find { it.mid == s.mid }
                val direction = when (s.direction) {
                    "sendonly" -> RtpTransceiverDirection.RecvOnly
                    "recvonly" -> if (t?.sender?.track != null) RtpTransceiverDirection.SendOnly else RtpTransceiverDirection.Inactive
                    "sendrecv" -> if (t?.sender?.track != null) RtpTransceiverDirection.SendRecv else RtpTransceiverDirection.RecvOnly
                    else -> RtpTransceiverDirection.Inactive
                }
                mediaSection(s.kind, s.mid, direction, "active", s, t)
            }
        }
        return SessionDescription(SessionDescriptionType.Answer, session(sections))
    }

    suspend fun setLocalDescription(description: SessionDescription) {
        parseSections(description.sdp) // refuses text it cannot read
        localDescription = description
        gatheringStates.emit(IceGatheringState.Gathering)
        // This stub emits one fixed loopback host candidate for mid "0" on every call. WebRTC
        // gathers candidates from the host's interfaces and its configured ICE servers.
        candidates.emit(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        gatheringStates.emit(IceGatheringState.Complete)
        connectWhenReady()
    }

    suspend fun setRemoteDescription(description: SessionDescription) {
        val sections = parseSections(description.sdp)
        remoteDescription = description
        for (s in sections) {
            if (s.mid !in sectionOrder) sectionOrder.add(s.mid)
            if (s.kind == null) {
                applicationMid = applicationMid ?: s.mid
                continue
            }
            if (s.direction != "sendonly" && s.direction != "sendrecv") continue
            val t = transceivers.find { it.mid == s.mid } ?: RtpTransceiver(
                s.kind, RtpSender(null, emptyList()), RtpReceiver(null), RtpTransceiverDirection.RecvOnly, emptyList()
            ).also {
                it.mid = s.mid
                transceivers.add(it)
            }
            if (t.trackRaised) continue
            t.trackRaised = true
            val track = MediaStreamTrack(s.trackId ?: UUID.randomUUID().toString(), s.kind)
            t.receiver.track = track
            tracks.emit(TrackEvent(s.mid, t.receiver, listOf(MediaStream(s.streamId ?: "-")), track, t))
        }
        connectWhenReady()
    }

    /**
     * This stub's stats are a fixed three-entry map. WebRTC reports a set of stats objects per
     * transport, stream and codec.
     */
    suspend fun getStats(): RtcStatsReport = RtcStatsReport(
        mapOf("type" to "transport", "iceState" to iceConnectionState.name, "transceivers" to "${transceivers.size}")
    )

    suspend fun getSenderStats(sender: RtpSender): RtcStatsReport = RtcStatsReport(
        mapOf("type" to "outbound-rtp", "trackId" to (sender.track?.id ?: ""))
    )

    suspend fun getReceiverStats(receiver: RtpReceiver): RtcStatsReport = RtcStatsReport(
        mapOf("type" to "inbound-rtp", "trackId" to (receiver.track?.id ?: ""))
    )

    fun close() {
        if (iceConnectionState == IceConnectionState.Closed) return
        channels.forEach { it.close() }
        iceConnectionState = IceConnectionState.Closed
        connectionState = PeerConnectionState.Closed
        listOf(iceStates, gatheringStates, peerStates).forEach { it.end() }
        tracks.end()
        candidates.end()
        negotiation.end()
        remoteChannels.end()
    }

    private fun connectWhenReady() {
        if (localDescription == null || remoteDescription == null) return
        if (iceConnectionState == IceConnectionState.New) {
            iceConnectionState = IceConnectionState.Checking
            connectionState = PeerConnectionState.Connecting
            // This stub jumps straight to Connected once both descriptions are set. In WebRTC the
            // connection becomes Connected only after ICE checks and the DTLS handshake succeed.
            iceConnectionState = IceConnectionState.Connected
            connectionState = PeerConnectionState.Connected
        }
    }

    private fun session(sections: List<String>): String {
        val mids = Regex("a=mid:(\\S+)").findAll(sections.joinToString("")).map { it.groupValues[1] }
        val head = listOf(
            "v=0", "o=- $sessionId ${sessionVersion++} IN IP4 127.0.0.1", "s=-", "t=0 0",
            "a=group:BUNDLE ${mids.joinToString(" ")}", "a=msid-semantic: WMS",
        ).joinToString("\r\n", postfix = "\r\n")
        return head + sections.joinToString("")
    }

    private fun transportLines(mid: String, setup: String) = listOf(
        "c=IN IP4 0.0.0.0", "a=ice-ufrag:$iceUfrag", "a=ice-pwd:$icePwd", "a=ice-options:trickle",
        "a=fingerprint:sha-256 $fingerprint", "a=setup:$setup", "a=mid:$mid",
    )

    private fun applicationSection(mid: String, setup: String) =
        (listOf("m=application 9 UDP/DTLS/SCTP webrtc-datachannel") + transportLines(mid, setup) +
            listOf("a=sctp-port:5000", "a=max-message-size:262144")).joinToString("\r\n", postfix = "\r\n")

    private fun mediaSection(
        kind: MediaStreamTrackKind,
        mid: String,
        direction: RtpTransceiverDirection,
        setup: String,
        offer: RemoteSection?,
        transceiver: RtpTransceiver?,
    ): String {
        val codecs = offer?.codecLines ?: if (kind == MediaStreamTrackKind.Audio) AUDIO_CODECS else VIDEO_CODECS
        val payloads = offer?.payloads ?: Regex("a=rtpmap:(\\d+)").findAll(codecs.joinToString("\n"))
            .map { it.groupValues[1] }.joinToString(" ")
        val lines = mutableListOf("m=${kind.name.lowercase()} 9 UDP/TLS/RTP/SAVPF $payloads")
        lines += transportLines(mid, setup)
        lines += offer?.extLines ?: listOf(
            "a=extmap:1 urn:ietf:params:rtp-hdrext:sdes:mid",
            "a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time",
        )
        lines += "a=" + when (direction) {
            RtpTransceiverDirection.SendRecv -> "sendrecv"
            RtpTransceiverDirection.SendOnly -> "sendonly"
            RtpTransceiverDirection.RecvOnly -> "recvonly"
            else -> "inactive"
        }
        val track = transceiver?.sender?.track
        val sending = track != null &&
            (direction == RtpTransceiverDirection.SendOnly || direction == RtpTransceiverDirection.SendRecv)
        val streamId = transceiver?.streams?.firstOrNull()?.id ?: "-"
        if (sending) lines += "a=msid:$streamId ${track!!.id}"
        lines += "a=rtcp-mux"
        lines += "a=rtcp-rsize"
        lines += codecs
        val rids = transceiver?.sender?.parameters?.encodings?.mapNotNull { it.rid }.orEmpty()
        if (sending && rids.size > 1) {
            rids.forEach { lines += "a=rid:$it send" }
            lines += "a=simulcast:send ${rids.joinToString(";")}"
        }
        if (sending) {
            // The SSRCs are drawn afresh each time an offer or answer is written, so one sender
            // gets new SSRCs on every renegotiation. A WebRTC engine keeps a sender's SSRCs across
            // renegotiation.
            val base = 1000L + Random.nextInt(1_000_000) * 2L
            val rtx = if (codecs.any { it.contains(" rtx/") }) base + 1 else null
            for (ssrc in listOfNotNull(base, rtx)) {
                lines += "a=ssrc:$ssrc cname:$cname"
                lines += "a=ssrc:$ssrc msid:$streamId ${track!!.id}"
            }
            if (rtx != null) lines += "a=ssrc-group:FID $base $rtx"
        }
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    private class RemoteSection(
        val kind: MediaStreamTrackKind?,
        val mid: String,
        val direction: String,
        val payloads: String,
        val codecLines: List<String>,
        val extLines: List<String>,
        val streamId: String?,
        val trackId: String?,
    )

    private fun parseSections(sdp: String): List<RemoteSection> {
        val text = sdp.replace("\r\n", "\n").trimEnd('\n')
        require(text.startsWith("v=0")) { "SessionDescription is not SDP" }
        return text.split("\nm=").drop(1).mapIndexed { index, body ->
            val lines = ("m=$body").split("\n")
            val mline = lines[0].removePrefix("m=").split(" ")
            val attribute = { key: String -> lines.firstOrNull { it.startsWith("a=$key:") }?.substringAfter(":") }
            val msid = attribute("msid")?.split(" ")
                ?: lines.firstOrNull { it.matches(Regex("a=ssrc:\\d+ msid:.*")) }?.substringAfter("msid:")?.split(" ")
            RemoteSection(
                kind = when (mline[0]) {
                    "audio" -> MediaStreamTrackKind.Audio
                    "video" -> MediaStreamTrackKind.Video
                    else -> null
                },
                mid = attribute("mid") ?: index.toString(),
                direction = lines.map { it.removePrefix("a=") }
                    .firstOrNull { it in listOf("sendrecv", "sendonly", "recvonly", "inactive") } ?: "sendrecv",
                payloads = mline.drop(3).joinToString(" "),
                codecLines = lines.filter { l -> listOf("a=rtpmap:", "a=fmtp:", "a=rtcp-fb:").any { l.startsWith(it) } },
                extLines = lines.filter { it.startsWith("a=extmap:") },
                streamId = msid?.getOrNull(0),
                trackId = msid?.getOrNull(1),
            )
        }
    }

    private companion object {
        fun token(length: Int) = UUID.randomUUID().toString().replace("-", "").take(length)

        val AUDIO_CODECS = listOf(
            "a=rtpmap:111 opus/48000/2", "a=rtcp-fb:111 transport-cc", "a=fmtp:111 minptime=10;useinbandfec=1",
        )
        val VIDEO_CODECS = listOf(
            "a=rtpmap:96 VP8/90000", "a=rtcp-fb:96 goog-remb", "a=rtcp-fb:96 transport-cc",
            "a=rtcp-fb:96 ccm fir", "a=rtcp-fb:96 nack", "a=rtcp-fb:96 nack pli",
            "a=rtpmap:97 rtx/90000", "a=fmtp:97 apt=96",
            "a=rtpmap:102 H264/90000", "a=rtcp-fb:102 goog-remb", "a=rtcp-fb:102 transport-cc",
            "a=rtcp-fb:102 ccm fir", "a=rtcp-fb:102 nack", "a=rtcp-fb:102 nack pli",
            "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f",
            "a=rtpmap:103 rtx/90000", "a=fmtp:103 apt=102",
        )
    }
}

val PeerConnection.onTrack: Flow<TrackEvent> get() = tracks.flow
val PeerConnection.onIceConnectionStateChange: Flow<IceConnectionState> get() = iceStates.flow
val PeerConnection.onIceGatheringState: Flow<IceGatheringState> get() = gatheringStates.flow
val PeerConnection.onIceCandidate: Flow<IceCandidate> get() = candidates.flow
val PeerConnection.onNegotiationNeeded: Flow<Unit> get() = negotiation.flow
val PeerConnection.onDataChannel: Flow<DataChannel> get() = remoteChannels.flow
val PeerConnection.onConnectionStateChange: Flow<PeerConnectionState> get() = peerStates.flow
