/*
 * Turns a parsed SDP session into RTP capability and DTLS parameter objects, and rewrites an
 * answer's Opus fmtp in place. extractRtpCapabilities runs in stages for each media section. It
 * first builds codecs keyed by payload type, then attaches fmtp parameters and rtcp-fb entries to
 * them by looking up that payload type, and collects header extensions separately.
 * extractDtlsParameters reads only the first active section. applyCodecParameters mutates the
 * answer media object rather than returning a copy.
 */
package io.evbenor.media.handlers.sdp

import io.evbenor.media.DtlsFingerprint
import io.evbenor.media.DtlsParameters
import io.evbenor.media.DtlsRole
import io.evbenor.media.SdpObject
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.RtpHeaderExtension
import io.evbenor.media.utils.sdp.SDPUtils
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int

class CommonUtils {
    companion object {
        fun extractRtpCapabilities(sdpObject: SdpObject): RtpCapabilities {
            val codecsMap = mutableMapOf<Int, LocalRtpCodecParameters>()
            val headerExtensions = mutableListOf<RtpHeaderExtension>()
            var gotAudio = false
            var gotVideo = false

            // Only the first audio and the first video section are used, and other kinds are
            // skipped; for sections audio, audio, video, the second audio is ignored.
            sdpObject.media.forEach { m ->
                val kind = requireNotNull(m.type)
                if (kind == "audio") {
                    if (gotAudio) return@forEach
                    gotAudio = true
                } else if (kind == "video") {
                    if (gotVideo) return@forEach
                    gotVideo = true
                } else {
                    return@forEach
                }

                // A kept section must have rtp entries, or requireNotNull throws
                // IllegalArgumentException.
                requireNotNull(m.rtp).forEach { rtp ->
                    val codec = LocalRtpCodecParameters(
                        kind = RTCRtpMediaType.fromString(kind),
                        mimeType = "${kind}/${rtp.codec}",
                        clockRate = rtp.rate,
                        preferredPayloadType = rtp.payload,
                        rtcpFeedback = mutableListOf(),
                        parameters = mutableMapOf(),
                        numChannels = rtp.encoding
                    )
                    // The map is shared across sections, so a video codec with the same payload
                    // type as an audio codec replaces it.
                    codecsMap[requireNotNull(codec.preferredPayloadType)] = codec
                }

                // This runs after the codecs are built because it finds them by payload; fmtp
                // lines for unknown payload types are dropped.
                m.fmtp?.forEach { fmtp ->
                    val parameters = SDPUtils.parseParams(fmtp.config).toMutableMap<String, JsonPrimitive?>()
                    val codec = codecsMap[fmtp.payload]
                    if (codec != null) {
                        if (parameters["profile-level-id"] != null) {
                            // The value is rewrapped as a string primitive of its content, so a
                            // value parsed as a number is kept as text.
                            parameters["profile-level-id"] = JsonPrimitive(parameters["profile-level-id"]!!.content)
                        }
                        // This replaces the codec's parameters rather than merging them, so a
                        // later fmtp line for the same payload wins.
                        codec.parameters = parameters
                    }
                }
                m.rtcpFb?.forEach { fb ->
                    val codec = codecsMap[fb.payload]
                    if (codec != null) {
                        val feedback = RtcpFeedback(
                            type = fb.type,
                            parameter = fb.subtype
                        )
                        codec.rtcpFeedback.add(feedback)
                    }
                }
                m.ext?.forEach { ext ->
                    if (!ext.encryptUri.isNullOrEmpty()) return@forEach

                    val headerExtension = RtpHeaderExtension(
                        kind = RTCRtpMediaType.fromString(kind),
                        uri = ext.uri,
                        preferredId = ext.value
                    )
                    headerExtensions.add(headerExtension)
                }
            }

            val rtpCapabilities = RtpCapabilities(
                codecs = codecsMap.values.toMutableList(),
                headerExtensions = headerExtensions
            )

            return rtpCapabilities
        }

        fun extractDtlsParameters(sdpObject: SdpObject): DtlsParameters {
            // A section counts as active when it has a non-empty ICE ufrag and a non-null,
            // non-zero port; with none, this throws.
            val mediaObject = sdpObject.media.firstOrNull {
                !it.iceUfrag.isNullOrEmpty() && it.port != null && it.port != 0
            } ?: throw Exception("No active media section found")
            // A fingerprint on the section is preferred over the session-level one; if neither
            // exists, requireNotNull throws.
            val fingerprint = requireNotNull(mediaObject.fingerprint ?: sdpObject.fingerprint)
            var role = DtlsRole.auto

            // A missing or unrecognised setup value leaves the role as auto.
            when (mediaObject.setup) {
                "active" -> role = DtlsRole.client
                "actpass" -> role = DtlsRole.auto
                "passive" -> role = DtlsRole.server
                else -> {}
            }
            val dtlsParameters = DtlsParameters(
                role = role,
                fingerprints = listOf(DtlsFingerprint(algorithm = fingerprint.type, value = fingerprint.hash)),
            )

            return dtlsParameters
        }

        /**
         * Returns the value of the first ssrc attribute named cname, or an empty value if the
         * section has no such line.
         */
        fun getCname(offerMediaObject: MediaObject): String {
            val ssrcCnameObj =
                (offerMediaObject.ssrcs ?: emptyList()).find { ssrc -> ssrc.attribute == "cname" }
                    ?: Ssrc(value = "")

            return ssrcCnameObj.value
        }


        fun applyCodecParameters(
            offerRtpParameters: LocalRtpParameters,
            answerMediaObject: MediaObject
        ) {
            // Only audio/opus codecs are changed; a codec is skipped if the answer has no rtp
            // entry with its payload type.
            offerRtpParameters.codecs.forEach { codec ->
                val mimeType = requireNotNull(codec.mimeType).lowercase()

                if (mimeType == "audio/opus") {
                    val rtp = (answerMediaObject.rtp ?: emptyList()).find { r -> r.payload == codec.payloadType }

                        ?: return@forEach
                    // Ensure the answer has a mutable fmtp list so a new entry can be appended
                    answerMediaObject.fmtp = (answerMediaObject.fmtp ?: mutableListOf()) as MutableList<Fmtp>
                    var fmtp =
                        (answerMediaObject.fmtp ?: emptyList()).find { f -> f.payload == codec.payloadType }

                    // A missing fmtp is created empty and appended, so the rebuilt config lands in
                    // the answer.
                    if (fmtp == null) {
                        fmtp = Fmtp(
                            config = "",
                            payload = codec.payloadType!!
                        )
                        answerMediaObject.fmtp!!.add(fmtp)
                    }

                    val parameters = SDPUtils.parseParams(fmtp.config).toMutableMap<String, JsonPrimitive?>()
                    var openOpusNumChannels: Int? = null

                    if (mimeType == "audio/opus") {
                        // The offer's sprop-stereo becomes stereo in the answer: 2 or 1 gives
                        // stereo=1, 0 gives stereo=0, and if it is absent the answer's value
                        // stays.
                        openOpusNumChannels = (codec.parameters["sprop-stereo"] as JsonPrimitive?)?.int
                        if (openOpusNumChannels != null) {
                            parameters["stereo"] = JsonPrimitive(if (openOpusNumChannels > 0) 1 else 0)
                        }
                    }

                    // The config is rebuilt from the map in key order, joined by ";"; for example
                    // {minptime=10, stereo=1} gives "minptime=10;stereo=1", with a newly added
                    // stereo placed last.
                    fmtp.config = ""
                    parameters.keys.forEach { key ->
                        if (fmtp.config.isNotEmpty()) {
                            fmtp.config += ";"
                        }

                        fmtp.config += "${key}=${parameters[key]?.content}"
                    }
                }
            }

        }
    }
}
