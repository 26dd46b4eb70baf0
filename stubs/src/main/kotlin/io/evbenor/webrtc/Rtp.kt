// Stand-in of the WebRTC engine (the host, which no registry serves): RTP parameters, senders,
// receivers and transceivers.
package io.evbenor.webrtc

/**
 * Holds RTP sender, receiver and transceiver state with no media behind it. A sender stores copies
 * of its encodings, or one default encoding when given none. Each read of parameters returns fresh
 * copies, and changes take effect only when assigned back. replaceTrack just swaps the track, and
 * stop only flags the transceiver and sets it Stopped.
 */
enum class RtpTransceiverDirection { SendRecv, SendOnly, RecvOnly, Inactive, Stopped }

open class RtpEncodingParameters(
    var rid: String? = null,
    var active: Boolean = true,
    var ssrc: Long? = null,
    var maxBitrateBps: Int? = null,
    var maxFramerate: Int? = null,
    var numTemporalLayers: Int? = null,
    var scaleResolutionDownBy: Double? = null,
    var bitratePriority: Double = 1.0,
    var networkPriority: Int = 1,
) {
    fun copy(): RtpEncodingParameters = RtpEncodingParameters(
        rid, active, ssrc, maxBitrateBps, maxFramerate, numTemporalLayers, scaleResolutionDownBy,
        bitratePriority, networkPriority
    )
}

class CommonRtpEncodingParameters : RtpEncodingParameters()

class RtpCodecParameters(
    val mimeType: String,
    val clockRate: Int?,
    val numChannels: Int? = null,
    val parameters: MutableMap<String, String> = mutableMapOf(),
)

class RtpParameters(val encodings: List<RtpEncodingParameters>)

class CommonRtpTransceiverInit(
    val direction: RtpTransceiverDirection,
    val streams: List<MediaStream> = emptyList(),
    val sendEncodings: List<RtpEncodingParameters> = emptyList(),
)

class RtpSender internal constructor(track: MediaStreamTrack?, encodings: List<RtpEncodingParameters>) {
    var track: MediaStreamTrack? = track
        internal set
    private var current = encodings.ifEmpty { listOf(RtpEncodingParameters()) }.map { it.copy() }

    /** A copy: changes apply when it is assigned back. */
    var parameters: RtpParameters
        get() = RtpParameters(current.map { it.copy() })
        set(value) {
            current = value.encodings.map { it.copy() }
        }

    suspend fun replaceTrack(track: MediaStreamTrack?) {
        this.track = track
    }
}

class RtpReceiver internal constructor(var track: MediaStreamTrack?)

class RtpTransceiver internal constructor(
    val kind: MediaStreamTrackKind,
    val sender: RtpSender,
    val receiver: RtpReceiver,
    var direction: RtpTransceiverDirection,
    internal val streams: List<MediaStream>,
) {
    var mid: String = ""
        internal set
    internal var stopped = false
    internal var trackRaised = false

    fun stop() {
        stopped = true
        direction = RtpTransceiverDirection.Stopped
    }
}

class TrackEvent(
    val mid: String,
    val receiver: RtpReceiver,
    val streams: List<MediaStream>,
    val track: MediaStreamTrack?,
    val transceiver: RtpTransceiver,
)

/** Opaque to the library: handed to the application as it is. */
class RtcStatsReport(val stats: Map<String, String>)
