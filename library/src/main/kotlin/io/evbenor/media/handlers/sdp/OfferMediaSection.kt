/*
 * Fills the inherited _mediaObject with the lines of one offer media section, all during
 * construction, because init calls configure. configure first sets the transport: the address and
 * port from plainRtpParameters when given, otherwise a fixed IPv4 loopback address with port 7,
 * and a protocol chosen by whether sctpParameters is set. It then branches on kind. Audio and
 * video get rtpmap, fmtp, rtcp-fb, header extension and SSRC lines built from offerRtpParameters,
 * and application gets data channel attributes in one of two formats.
 */
package io.evbenor.media.handlers.sdp

import io.evbenor.media.DtlsParameters
import io.evbenor.media.DtlsRole
import io.evbenor.media.IceCandidate
import io.evbenor.media.IceParameters
import io.evbenor.media.PlainRtpParameters
import io.evbenor.media.SctpParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RtpHeaderDirection

/**
 * Media Section for Offer SDP
 */
class OfferMediaSection constructor(
    var mIceParameters: IceParameters,
    var iceCandidates: List<IceCandidate>,
    var dtlsParameters: DtlsParameters,
    var sctpParameters: SctpParameters? = null,
    var plainRtpParameters: PlainRtpParameters? = null,
    var planB: Boolean = false,
    override var mid: String?,
    var kind: String,
    var offerRtpParameters: LocalRtpParameters? = null,
    var streamId: String? = null,
    var trackId: String? = null,
    var oldDataChannelSpec: Boolean = false
): MediaSection(mIceParameters, iceCandidates, dtlsParameters, planB) {
    /**
     * Private copy of planB that configure reads to choose between an msid line and an ssrc msid
     * attribute.
     */
    private val _planB = planB


    init {
        configure()
    }

    private fun configure() {

        _mediaObject.mid = mid
        _mediaObject.type = kind

        // Without plain RTP parameters the section describes DTLS transport, so the protocol
        // depends only on whether it carries SCTP data channels or RTP.
        if (this.plainRtpParameters == null) {

            val ip = "127.0.0.1"
            val ipVersion = 4
            _mediaObject.connection = Connection(version = ipVersion, ip = ip)

            if (this.sctpParameters == null) _mediaObject.protocol = "UDP/TLS/RTP/SAVPF"
            else _mediaObject.protocol = "UDP/DTLS/SCTP"

            _mediaObject.port = 7
        } else {

            val ip = this.plainRtpParameters!!.ip
            val ipVersion = this.plainRtpParameters!!.ipVersion
            _mediaObject.connection = Connection(version = ipVersion,ip = ip)
            _mediaObject.protocol = "RTP/AVP"
            _mediaObject.port = this.plainRtpParameters!!.port
        }

        when (kind) {
            "audio", "video" -> {
                _mediaObject.direction = RtpHeaderDirection.fromString("sendonly")
                _mediaObject.rtp = mutableListOf()
                _mediaObject.rtcpFb = mutableListOf()
                _mediaObject.fmtp = mutableListOf()

                // The msid line is only written for Unified Plan
                if (!_planB) {
                    // A missing streamId is written as "-", so streamId null and trackId "t1" give
                    // msid "- t1".
                    val streamId = this.streamId ?: "-"
                    _mediaObject.msid = streamId + " " + this.trackId
                }

                this.offerRtpParameters?.codecs?.forEach { codec ->

                    val rtp = Rtp(
                        payload = codec.payloadType!!,
                        codec = getCodecName(codec),
                        rate = codec.clockRate!!
                    )

                    // The channel count is written only when above one: a codec with 2 channels
                    // gets an encoding of 2, while a mono codec leaves it unset.
                    if (codec.numChannels != null && codec.numChannels!! > 1) rtp.encoding = codec.numChannels
                    _mediaObject.rtp!!.add(rtp)

                    val fmtp = Fmtp(codec.payloadType!!, "")

                    // Parameters are joined as key=value with ";" between them, so keys a and b
                    // with values 1 and 2 give "a=1;b=2"; a codec without parameters keeps an
                    // empty config and adds no fmtp line.
                    codec.parameters.forEach { parameter ->
                        if (fmtp.config.isNotEmpty()) {
                            fmtp.config += ";"
                        }
                        fmtp.config += "${parameter.key}=${codec.parameters[parameter.key]?.content}"
                    }

                    if (fmtp.config.isNotEmpty()) _mediaObject.fmtp!!.add(fmtp)

                    codec.rtcpFeedback.forEach { fb ->
                        _mediaObject.rtcpFb!!.add(
                            RtcpFb(
                                payload = codec.payloadType!!,
                                type = fb.type!!,
                                subtype = fb.parameter
                            )
                        )
                    }
                }

                // Payload types are listed in codec order, separated by spaces, so codecs 111 and
                // 96 give "111 96".
                _mediaObject.payloads = offerRtpParameters?.codecs?.map { codec -> codec.payloadType }?.joinToString(" ")

                _mediaObject.ext = mutableListOf()

                this.offerRtpParameters?.headerExtension?.forEach { ext ->
                    _mediaObject.ext!!.add(
                        Ext(
                            value = ext.id,
                            uri = ext.uri
                        )
                    )
                }

                _mediaObject.rtcpMux = "rtcp-mux"
                _mediaObject.rtcpRsize = "rtcp-rsize"

                // Only the first encoding's SSRC is used for the ssrc lines below.
                var encoding =this.offerRtpParameters?.encodings?.first()
                var ssrc = encoding?.ssrc

                _mediaObject.ssrcs = mutableListOf()
                _mediaObject.ssrcGroups = mutableListOf()

                if (this.offerRtpParameters?.rtcp?.cname != null && this.offerRtpParameters?.rtcp?.cname!!.isNotEmpty()) {
                    _mediaObject.ssrcs!!.add(Ssrc(id = ssrc!!, attribute = "cname", value = offerRtpParameters!!.rtcp!!.cname!!))
                }

                // Plan B carries the stream and track ids as an ssrc msid attribute instead of the
                // msid line.
                if (_planB) {
                    _mediaObject.ssrcs!!.add(Ssrc(id = ssrc!!, attribute = "msid", value = (this.streamId ?: "-") + " " + this.trackId))
                }

            }

            "application" -> {
                // The newer format writes the payload as webrtc-datachannel with separate
                // sctp-port and max-message-size values, while the older one uses the SCTP port as
                // the payload and puts both values in an sctpmap.
                if (!this.oldDataChannelSpec) {
                    _mediaObject.payloads = "webrtc-datachannel"
                    _mediaObject.sctpPort = this.sctpParameters?.port
                    _mediaObject.maxMessageSize = this.sctpParameters?.maxMessageSize
                } else {
                    _mediaObject.payloads = this.sctpParameters?.port.toString()
                    _mediaObject.sctpmap = Sctpmap(
                        app = "webrtc-datachannel",
                        maxMessageSize = sctpParameters!!.maxMessageSize,
                        sctpmanNumber = sctpParameters!!.port
                    )
                }
            }
        }
    }

    /**
     * The setup attribute is always actpass, whatever role is passed, which leaves the DTLS role
     * to the answering side.
     */
    override fun setDtlsRole(role: DtlsRole) {
        _mediaObject.setup = "actpass"
    }
}
