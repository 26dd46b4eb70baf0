/*
 * Builds the answer side of one offered media section in a single pass, run from the constructor.
 * It copies the offer's mid, type and protocol and sets the connection from the plain RTP
 * parameters or a fixed loopback default. For audio and video it adds the answer codecs with their
 * RTP, fmtp and rtcp-fb lines, the extensions both sides list, and receive-side simulcast. For
 * application sections it copies the SCTP fields from the offer. Because configure runs only once,
 * later changes to the var properties do not update _mediaObject; only setDtlsRole writes to it
 * afterwards.
 */
package io.evbenor.media.handlers.sdp

import io.evbenor.media.DtlsParameters
import io.evbenor.media.DtlsRole
import io.evbenor.media.IceCandidate
import io.evbenor.media.IceParameters
import io.evbenor.media.PlainRtpParameters
import io.evbenor.media.ProducerCodecOptions
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RtpHeaderDirection

/**
 * Media Section for Answer SDP: the remote answer to one section of the local offer. It keeps the
 * offer's mid, type and protocol, receives what the offer sends, and lists the answer's codecs and
 * the header extensions that both sides know.
 */
class AnswerMediaSection(
    iceParameters: IceParameters,
    iceCandidates: List<IceCandidate>,
    dtlsParameters: DtlsParameters,
    var plainRtpParameters: PlainRtpParameters? = null,
    planB: Boolean = false,
    var offerMediaObject: MediaObject,
    var offerRtpParameters: LocalRtpParameters? = null,
    var answerRtpParameters: LocalRtpParameters? = null,
    var codecOptions: ProducerCodecOptions? = null,
    var extmapAllowMixed: Boolean = false,
) : MediaSection(iceParameters, iceCandidates, dtlsParameters, planB) {
    /**
     * Declared above the init block, so mid is already set when configure reads it.
     */
    override var mid: String? = offerMediaObject.mid

    init {
        // Runs once. Reassigning codecOptions, answerRtpParameters or the other vars later does
        // not rebuild the media object.
        configure()
    }

    private fun configure() {
        _mediaObject.mid = mid
        _mediaObject.type = offerMediaObject.type
        _mediaObject.protocol = offerMediaObject.protocol

        // Without plain RTP parameters, the connection gets a fixed IPv4 loopback address and
        // port. With them, their IP version, address and port are used as given.
        if (plainRtpParameters == null) {
            _mediaObject.connection = Connection(version = 4, ip = "127.0.0.1")
            _mediaObject.port = 7
        } else {
            _mediaObject.connection = Connection(version = plainRtpParameters!!.ipVersion, ip = plainRtpParameters!!.ip)
            _mediaObject.port = plainRtpParameters!!.port
        }

        when (offerMediaObject.type) {
            "audio", "video" -> {
                // The answer section only receives, matching an offer that sends.
                _mediaObject.direction = RtpHeaderDirection.RecvOnly
                _mediaObject.rtp = mutableListOf()
                _mediaObject.rtcpFb = mutableListOf()
                _mediaObject.fmtp = mutableListOf()

                answerRtpParameters?.codecs?.forEach { codec ->
                    val payload = codec.payloadType!!
                    val rtp = Rtp(payload = payload, codec = getCodecName(codec), rate = codec.clockRate!!)
                    // Encoding is written only for more than one channel, so stereo Opus gets 2
                    // and mono leaves it unset.
                    if (codec.numChannels != null && codec.numChannels!! > 1) rtp.encoding = codec.numChannels
                    _mediaObject.rtp!!.add(rtp)

                    // The codec options the producer asked for join the codec's own parameters.
                    val parameters = codec.parameters.mapValues { it.value?.content }.toMutableMap()
                    // Option values overwrite codec parameters with the same key. For example,
                    // opusStereo = true sets both sprop-stereo and stereo to "true". The mime type
                    // is lowercased, so "audio/OPUS" matches too.
                    codecOptions?.let { options ->
                        when (codec.mimeType.lowercase()) {
                            "audio/opus" -> {
                                options.opusStereo?.let {
                                    parameters["sprop-stereo"] = "$it"
                                    parameters["stereo"] = "$it"
                                }
                                options.opusFec?.let { parameters["useinbandfec"] = "$it" }
                                options.opusDtx?.let { parameters["usedtx"] = "$it" }
                                options.opusMaxPlaybackRate?.let { parameters["maxplaybackrate"] = "$it" }
                                options.opusMaxAverageBitrate?.let { parameters["maxaveragebitrate"] = "$it" }
                                options.opusPtime?.let { parameters["ptime"] = "$it" }
                            }
                            "video/vp8", "video/vp9", "video/h264", "video/h265" -> {
                                options.videoGoogleStartBitrate?.let { parameters["x-google-start-bitrate"] = "$it" }
                                options.videoGoogleMaxBitrate?.let { parameters["x-google-max-bitrate"] = "$it" }
                                options.videoGoogleMinBitrate?.let { parameters["x-google-min-bitrate"] = "$it" }
                            }
                        }
                    }
                    // Entries are joined as key=value with ';', so {minptime=10, useinbandfec=1}
                    // gives "minptime=10;useinbandfec=1". An empty map adds no fmtp line.
                    val config = parameters.entries.joinToString(";") { "${it.key}=${it.value}" }
                    if (config.isNotEmpty()) _mediaObject.fmtp!!.add(Fmtp(payload, config))

                    // Each feedback entry becomes its own rtcp-fb line under this payload. A null
                    // fb.type throws.
                    codec.rtcpFeedback.forEach { fb ->
                        _mediaObject.rtcpFb!!.add(RtcpFb(payload = payload, type = fb.type!!, subtype = fb.parameter))
                    }
                }

                // Payload types are listed in codec order, separated by spaces, such as "111 0".
                // The list is null when there are no answer parameters.
                _mediaObject.payloads = answerRtpParameters?.codecs?.map { it.payloadType }?.joinToString(" ")

                // Only header extensions that the offer lists are answered.
                _mediaObject.ext = mutableListOf()
                answerRtpParameters?.headerExtension?.forEach { ext ->
                    if (offerMediaObject.ext?.any { it.uri == ext.uri } != true) return@forEach
                    _mediaObject.ext!!.add(Ext(value = ext.id, uri = ext.uri))
                }

                // Set only when both sides allow mixed extmap. Otherwise the field is left
                // untouched.
                if (extmapAllowMixed && offerMediaObject.extmapAllowMixed == true) {
                    _mediaObject.extmapAllowMixed = true
                }

                // The streams the offer sends are received as offered.
                offerMediaObject.simulcast?.let { simulcast ->
                    _mediaObject.simulcast = Simulcast(dir1 = "recv", list1 = simulcast.list1)
                    // Only rids the offer sends are mirrored, turned to recv. If the offer has
                    // simulcast but no rids, rids stays null.
                    _mediaObject.rids = offerMediaObject.rids?.filter { it.direction == "send" }
                        ?.map { Rid(id = it.id, direction = "recv") }?.toMutableList()
                }

                _mediaObject.rtcpMux = "rtcp-mux"
                _mediaObject.rtcpRsize = "rtcp-rsize"
            }

            "application" -> {
                // Application sections get only these copied SCTP fields. They get no direction,
                // codecs or rtcp-mux.
                _mediaObject.payloads = offerMediaObject.payloads
                _mediaObject.sctpPort = offerMediaObject.sctpPort
                _mediaObject.maxMessageSize = offerMediaObject.maxMessageSize
                _mediaObject.sctpmap = offerMediaObject.sctpmap
            }
        }
    }

    override fun setDtlsRole(role: DtlsRole) {
        // An answer must pick a role, so auto answers as the active side.
        _mediaObject.setup = when (role) {
            DtlsRole.server -> "passive"
            DtlsRole.client, DtlsRole.auto -> "active"
        }
    }
}
