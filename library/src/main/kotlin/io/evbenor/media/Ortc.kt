/*
 * Validates and normalizes RTP, RTCP and SCTP parameter objects in place, and negotiates codecs
 * and header extensions between a local and a remote capability set. getExtendedRtpCapabilities
 * pairs each remote non-RTX codec with the first local codec that matchCodecs accepts, attaches
 * RTX payload types and mirrors header extension directions. getSendingRtpParameters,
 * getSendingRemoteRtpParameters and getRecvRtpCapabilities then turn that extended set into send
 * parameters or receive capabilities. All helpers are stateless companion functions, but many
 * change their arguments: validators fill in defaults, and matchCodecs with modify rewrites
 * profile-level-id on both codecs.
 */
package io.evbenor.media

import io.evbenor.media.utils.ExtendedRtpCodec
import io.evbenor.media.utils.ExtendedRtpHeaderExtension
import io.evbenor.media.utils.H264Utils
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.RtpHeaderDirection
import io.evbenor.media.utils.RtpHeaderExtension
import io.evbenor.media.utils.RtpHeaderExtensionParameters
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.RtpCodecParameters

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int

val RTP_PROBATOR_MID = "probator"

/**
 * SSRC given to the single encoding that generateProbatorRtpParameters builds.
 */
val RTP_PROBATOR_SSRC = 1234

/**
 * Payload type written onto the probator's only codec in generateProbatorRtpParameters.
 */
val RTP_PROBATOR_CODEC_PAYLOAD_TYPE = 127


class Ortc {

    companion object {
        /**
         * Rejects a null entry or an empty type, and turns a null or empty parameter into an empty
         * string, so null and empty parameters compare equal in reduceRtcpFeedback. A null type
         * makes the !! throw a NullPointerException instead of the message below.
         */
        fun validateRtcpFeedback(fb: RtcpFeedback?) {

            if (fb === null) {
                throw Exception("Feedback is not an object")
            }
            if (fb.type!!.isEmpty()) {
                throw Exception("Missing fb.type")
            }
            if (null === fb.parameter || fb.parameter?.isEmpty() == true) {
                fb.parameter = ""
            }
        }

        /**
         * Checks a codec capability in place. The mimeType must start with audio/ or video/
         * (case-sensitive), and the first group sets codec.kind. A mimeType such as "opus" gives
         * no match, so reading the first element of the empty match list throws
         * IndexOutOfBoundsException. The first failing check aborts, and fields changed before it
         * stay changed.
         */
        fun validateRtpCodecCompatibility(codec: LocalRtpCodecParameters?) {
            val mimeTypeRegex = "^(audio|video)/(.+)".toRegex()
            if (codec === null) {
                throw Exception("Codec is not an object")
            }
            if (codec.mimeType.isEmpty()) {
                throw Exception("Missing codec.mimeType")
            }
            val mimeTypeMatch =
                mimeTypeRegex.findAll(codec.mimeType).toList()
            codec.kind =
                RTCRtpMediaType.fromString(mimeTypeMatch[0].groups[1]?.value.toString().lowercase())
            // Only audio codecs carry a channel count.
            if (codec.kind != RTCRtpMediaType.RTCRtpMediaTypeAudio) {
                codec.numChannels = null
            }

            // Replaces a null parameter value with an empty JSON string; a value that is not a
            // JsonPrimitive fails the cast with ClassCastException.
            codec.parameters.forEach { (key, _) ->
                var param = codec.parameters[key] as JsonPrimitive?
                if (param == null) {
                    codec.parameters[key] = JsonPrimitive("")
                    param = JsonPrimitive("")
                }
            }
            // Feedback entries are validated in list order, so the first bad one throws and later
            // entries keep their parameter as given.
            codec.rtcpFeedback.forEach { fb ->
                validateRtcpFeedback(fb)
            }
        }

        /**
         * Requires a kind of audio or video, a uri and a preferredId, throwing on the first one
         * missing; a null kind fails the kind check. It then defaults preferredEncrypt to false
         * and direction to SendRecv.
         */
        fun validateRtpHeaderExtention(ext: RtpHeaderExtension?) {
            if (ext === null) {
                throw Exception("ext is not an object")
            }
            if (ext.kind != RTCRtpMediaType.RTCRtpMediaTypeAudio && ext.kind != RTCRtpMediaType.RTCRtpMediaTypeVideo) {
                throw Exception("Invalid ext.kind")
            }
            if (null === ext.uri) {
                throw Exception("Missing ext.uri")
            }
            if (null === ext.preferredId) {
                throw Exception("Missing ext.preferredID")
            }
            if (null === ext.preferredEncrypt) ext.preferredEncrypt = false
            if (null === ext.direction) ext.direction = RtpHeaderDirection.SendRecv
        }

        /**
         * Validates every codec, then every header extension, in list order. A null codecs list
         * throws at !!, and the first invalid entry stops the walk, leaving earlier entries
         * already normalized.
         */
        fun validateRtpCapabilities(caps: RtpCapabilities?) {
            if (caps === null) {
                throw Exception("caps is not an object")
            }
            caps.codecs!!.forEach { codec ->
                validateRtpCodecCompatibility(codec)
            }
            caps.headerExtensions.forEach { ext ->
                validateRtpHeaderExtention(ext)
            }
        }

        /**
         * Requires uri and id, and defaults encrypted to false when it is null.
         */
        fun validateRtpHeaderExtensionParameters(ext: RtpHeaderExtensionParameters) {
            if (ext.uri == null) {
                throw Exception("Missing ext.uri")
            }
            if (ext.id == null) {
                throw Exception("Missing ext.id")
            }
            if (ext.encrypted == null) ext.encrypted = false
        }

        fun validateRtpEncodingParameters(encoding: CommonRtpEncodingParameters) {}

        fun validateRtcpParameters(rtcp: LocalRtcpParameters?) {
            if (rtcp === null) {
                throw Exception("rtcp is not an object")
            }
            rtcp.reducedSize
        }

        /**
         * Normalizes a codec inside RTP parameters. The mimeType must match audio/ or video/, and
         * null parameter values become empty strings. Unlike validateRtpCodecCompatibility, it
         * does not store the kind on the codec and does not check rtcpFeedback. A mimeType that
         * does not match throws IndexOutOfBoundsException when the first match is read.
         */
        fun validateRtpCodecParameters(codec: LocalRtpCodecParameters?) {
            val mimeTypeRegex = "^(audio|video)/(.+)".toRegex()
            if (codec === null) {
                throw Exception("codec is not an object")
            }
            val mimeTypeMatch = mimeTypeRegex.findAll(codec.mimeType.toString()).toList()
                ?: throw Exception("Invalid codec.mimetpye")

            val kind =
                RTCRtpMediaType.fromString(requireNotNull(mimeTypeMatch[0].groups[1]?.value).lowercase())
            // Audio codecs keep their channel count, one when none is given; others carry none.
            if (kind == RTCRtpMediaType.RTCRtpMediaTypeAudio) {
                if (codec.numChannels == null) {
                    codec.numChannels = 1
                }
            } else {
                codec.numChannels = null
            }

            codec.parameters.forEach { (key, _) ->
                var param = codec.parameters[key] as JsonPrimitive?
                if (param == null) {
                    codec.parameters[key] = JsonPrimitive("")
                    param = JsonPrimitive("")
                }
            }
        }

        /**
         * Runs the item validators over codecs, header extensions and encodings in that order, and
         * runs the RTCP check only when rtcp is set. A null encodings list throws at !!.
         * canReceive and generateProbatorRtpParameters call this first, so their inputs come back
         * normalized.
         */
        fun validateRtpParameters(params: LocalRtpParameters) {
            params.codecs.forEach { codec ->
                validateRtpCodecParameters(codec)
            }
            params.headerExtension.forEach { ext ->
                validateRtpHeaderExtensionParameters(ext)
            }
            params.encodings!!.forEach { encoding ->
                validateRtpEncodingParameters(encoding)
            }
            if (null !== params.rtcp) validateRtcpParameters(params.rtcp)
        }

        fun validateNumSctpStreams(numStreams: NumSctpStreams?) {
            if (numStreams === null) {
                throw Exception("numStreams is not an object")
            }
        }

        /**
         * Rejects a null capability object or a null numStreams.
         */
        fun validateSctpCapabilities(caps: SctpCapabilities?) {
            if (caps === null) {
                throw Exception("caps is not an object")
            }
            validateNumSctpStreams(caps.numStreams)
        }

        fun validateSctpParameter(params: SctpParameters?) {
            if (params === null) {
                throw Exception("params is not an object")
            }
        }

        /**
         * Resolves the ordered flag against the partial-reliability limits. If ordered is given as
         * true while maxPacketLifeTime or maxRetransmits is set, it throws. If ordered is not
         * given, it defaults to true but becomes false when either limit is set; for example
         * ordered = null with maxRetransmits = 3 gives ordered = false. If ordered is given as
         * false, it is left as it is.
         */
        fun validateSctpStreamParameters(params: SctpStreamParameters?) {
            if (params === null) throw Exception("Params is not an object")
            // Records whether the caller supplied ordered, because the else branch overwrites the
            // null before the checks below read it.
            var orderGiven: Boolean
            if (null !== params.ordered) {
                orderGiven = true
            } else {
                orderGiven = false
                params.ordered = true
            }

            if (orderGiven && params.ordered == true && (params.maxPacketLifeTime !== null || params.maxRetransmits !== null)) {
                throw Exception("cannot be ordered with maxPacketLifeTime or maxRetransmits")
            } else if (!orderGiven && (params.maxPacketLifeTime !== null || params.maxRetransmits !== null)) {
                params.ordered = false
            }
        }

        /**
         * True for a mimeType ending in /rtx with at least one character before the slash, for
         * example "video/rtx". The match is case-sensitive, so "video/RTX" is false; a null codec
         * is also false.
         */
        fun isRtxCodec(codec: LocalRtpCodecParameters?): Boolean {
            if (null === codec) {
                return false
            } else {
                return ".+\\/rtx$".toRegex().containsMatchIn(codec.mimeType)
            }
        }

        /**
         * Same test for the webrtc codec type; here a null mimeType throws at !!.
         */
        fun isRtxCodec(codec: RtpCodecParameters?): Boolean {
            if (null === codec) {
                return false
            } else {
                return ".+\\/rtx$".toRegex().containsMatchIn(codec.mimeType!!)
            }
        }


        /**
         * Decides whether two codecs describe the same format: the lowercased mime types, the
         * clock rates and the channel counts must be equal. For H264, a throw from
         * generateProfileLevelIdForAnswer means no match. With modify, the answer's
         * profile-level-id is written into both parameter maps, or removed from both when it is
         * null. A null codec or mimeType throws at !!.
         */
        fun matchCodecs(
            aCodec: RtpCodecParameters?,
            bCodec: RtpCodecParameters?,
            strict: Boolean = false,
            modify: Boolean = false
        ): Boolean {
            val aMimeType = aCodec?.mimeType!!.lowercase()
            val bMimeType = bCodec?.mimeType!!.lowercase()
            if (aMimeType != bMimeType) {
                return false
            }
            if (aCodec.clockRate != bCodec.clockRate) {
                return false
            }
            if (aCodec.numChannels != bCodec.numChannels) {
                return false
            }

            // Match H264 parameters
            if (aMimeType == "video/h264") {
                // These parameters hold strings, so a non-numeric value makes toInt throw
                // NumberFormatException, and a missing key counts as 0. For example "1" against a
                // missing key gives 1 against 0, so the codecs do not match.
                val aPacketizationMode = (aCodec.parameters["packetization-mode"])?.toInt() ?: 0
                val bPacketizationMode = (bCodec.parameters["packetization-mode"])?.toInt() ?: 0

                if (aPacketizationMode != bPacketizationMode) {
                    return false
                }

                // If strict matching check profile-level-id
                if (strict) {
                    if (!H264Utils.isSameProfile(
                            aCodec.parameters,
                            bCodec.parameters
                        )
                    ) {
                        return false
                    }
                }

                var selectedProfileLevelId: String? = null

                // A failure while negotiating the profile makes the codecs not match.
                try {
                    selectedProfileLevelId = H264Utils.generateProfileLevelIdForAnswer(
                        aCodec.parameters,
                        bCodec.parameters
                    )
                } catch (e: Exception) {
                    return false
                }
                // Modification happens only after the strict check and answer generation have both
                // succeeded, so a pair that is rejected is never rewritten.
                if (modify) {
                    if (selectedProfileLevelId != null) {
                        aCodec.parameters["profile-level-id"] = selectedProfileLevelId
                        bCodec.parameters["profile-level-id"] = selectedProfileLevelId
                    } else {
                        aCodec.parameters.remove("profile-level-id")
                        bCodec.parameters.remove("profile-level-id")
                    }
                }
            } else if (aMimeType == "video/vp9") {
                // Each profile-id is compared as stored, and a missing one is replaced by the Int
                // 0.
                if (strict) {
                    val aProfileId: Any = aCodec.parameters["profile-id"] ?: 0

                    val bProfileId: Any = bCodec.parameters["profile-id"] ?: 0

                    if (aProfileId != bProfileId) return false
                }
            }
            return true
        }

        /**
         * JSON-parameter variant of the same matching. It reads packetization-mode as a
         * JsonPrimitive int, uses the JSON helpers of H264Utils, and writes profile-level-id back
         * as a JsonPrimitive. getExtendedRtpCapabilities calls it with strict and modify set;
         * reduceCodecs calls it with both off.
         */
        fun matchCodecs(
            aCodec: LocalRtpCodecParameters?,
            bCodec: LocalRtpCodecParameters?,
            strict: Boolean = false,
            modify: Boolean = false
        ): Boolean {
            val aMimeType = aCodec?.mimeType!!.lowercase()
            val bMimeType = bCodec?.mimeType!!.lowercase()
            if (aMimeType != bMimeType) {
                return false
            }
            if (aCodec.clockRate != bCodec.clockRate) {
                return false
            }
            if (aCodec.numChannels != bCodec.numChannels) {
                return false
            }

            // Match H264 parameters
            if (aMimeType == "video/h264") {
                // .int parses the primitive's content, so "1" gives 1 and "abc" throws
                // NumberFormatException; a missing key gives 0.
                val aPacketizationMode =
                    (aCodec.parameters["packetization-mode"] as JsonPrimitive?)?.int ?: 0

                val bPacketizationMode =
                    (bCodec.parameters["packetization-mode"] as JsonPrimitive?)?.int ?: 0

                if (aPacketizationMode != bPacketizationMode) {
                    return false
                }

                // If strict matching check profile-level-id
                if (strict) {
                    if (!H264Utils.isSameProfileJSON(
                            aCodec.parameters,
                            bCodec.parameters
                        )
                    ) {
                        return false
                    }
                }


                var selectedProfileLevelId: String? = null

                try {
                    selectedProfileLevelId = H264Utils.generateProfileLevelIdForAnswerJSON(
                        aCodec.parameters,
                        bCodec.parameters
                    )
                } catch (e: Exception) {
                    return false
                }
                if (modify) {
                    if (selectedProfileLevelId != null) {
                        aCodec.parameters["profile-level-id"] = JsonPrimitive(
                            selectedProfileLevelId
                        )
                        bCodec.parameters["profile-level-id"] =
                            JsonPrimitive(selectedProfileLevelId)
                    } else {
                        aCodec.parameters.remove("profile-level-id")
                        bCodec.parameters.remove("profile-level-id")
                    }
                }
            } else if (aMimeType == "video/vp9") {
                // Match VP9 parameters

                if (strict) {
                    val aProfileId: Any = aCodec.parameters["profile-id"] ?: 0

                    val bProfileId: Any = bCodec.parameters["profile-id"] ?: 0
                    if (aProfileId != bProfileId) return false
                }
            }
            return true
        }

        /**
         * Mixed variant: codec a holds string parameters and codec b holds JSON ones, so each side
         * is read in its own form. The profile-level-id written back is a String on a and a
         * JsonPrimitive on b.
         */
        fun matchCodecs(
            aCodec: RtpCodecParameters?,
            bCodec: LocalRtpCodecParameters?,
            strict: Boolean = false,
            modify: Boolean = false
        ): Boolean {
            val aMimeType = aCodec?.mimeType!!.lowercase()
            val bMimeType = bCodec?.mimeType!!.lowercase()
            if (aMimeType != bMimeType) {
                return false
            }
            if (aCodec.clockRate != bCodec.clockRate) {
                return false
            }
            if (aCodec.numChannels != bCodec.numChannels) {
                return false
            }

            // Match H264 parameters
            if (aMimeType == "video/h264") {
                val aPacketizationMode =
                    (aCodec.parameters["packetization-mode"])?.toInt() ?: 0;

                val bPacketizationMode =
                    (bCodec.parameters["packetization-mode"] as JsonPrimitive?)?.int ?: 0

                if (aPacketizationMode != bPacketizationMode) {
                    return false
                }

                // If strict matching check profile-level-id
                if (strict) {
                    if (!H264Utils.isSameProfileJSON2(
                            aCodec.parameters,
                            bCodec.parameters
                        )
                    ) {
                        return false
                    }
                }


                var selectedProfileLevelId: String? = null

                try {
                    selectedProfileLevelId = H264Utils.generateProfileLevelIdForAnswerJSON2(
                        aCodec.parameters,
                        bCodec.parameters
                    )
                } catch (e: Exception) {
                    return false
                }
                if (modify) {
                    if (null != selectedProfileLevelId) {
                        aCodec.parameters["profile-level-id"] = selectedProfileLevelId
                        bCodec.parameters["profile-level-id"] =
                            JsonPrimitive(selectedProfileLevelId)
                    } else {
                        aCodec.parameters.remove("profile-level-id")
                        bCodec.parameters.remove("profile-level-id")
                    }
                }
            } else if (aMimeType == "video/vp9") {
                // Match VP9 parameters

                if (strict) {
                    val aProfileId: Any = aCodec.parameters["profile-id"] ?: 0

                    val bProfileId: Any = bCodec.parameters["profile-id"] ?: 0

                    if (aProfileId != bProfileId) return false
                }
            }
            return true
        }

        /**
         * Keeps, in codecA's order, each entry of codecB whose type and parameter equal an entry
         * of codecA; entries found in only one list are dropped. If codecA repeats an entry, B's
         * match is added once per repeat, so A [nack, nack] with B [nack] gives [nack, nack]. The
         * returned objects are codecB's own.
         */
        fun reduceRtcpFeedback(
            codecA: LocalRtpCodecParameters,
            codecB: LocalRtpCodecParameters
        ): List<RtcpFeedback> {
            val reducedRtcpFeedback = mutableListOf<RtcpFeedback>()
            codecA.rtcpFeedback.forEach { aFb ->
                val matchingBFb =
                    codecB.rtcpFeedback.firstOrNull { it.parameter == aFb.parameter && it.type == aFb.type }
                if (null != matchingBFb)
                    reducedRtcpFeedback.add(matchingBFb);
            }
            return reducedRtcpFeedback
        }

        /**
         * Kinds conflict only when both are set and differ, so a null kind on either side matches
         * any kind. Otherwise the extensions match exactly when their uris are equal.
         */
        fun matchHeaderExtentions(
            aExt: RtpHeaderExtension,
            bExt: RtpHeaderExtension
        ): Boolean {
            if (aExt.kind != null && bExt.kind != null && aExt.kind != bExt.kind) {
                return false
            } else return !(aExt.uri != bExt.uri)
        }

        /**
         * Builds the negotiated set in three passes: media codecs, then RTX payload types for the
         * codecs found, then header extensions. The order of remoteCaps decides the order of the
         * result, and a remote codec with no local match is dropped. Because matchCodecs runs with
         * modify, the answer profile-level-id is written into both the local and the remote H264
         * codec parameters.
         */
        fun getExtendedRtpCapabilities(
            localCaps: RtpCapabilities, remoteCaps: RtpCapabilities
        ): ExtendedRtpCapabilities {
            val extendedRtpCapabilities =
                ExtendedRtpCapabilities(mutableListOf(), mutableListOf())

            remoteCaps.codecs!!.forEach { remoteCodec ->
                if (isRtxCodec(remoteCodec)) return@forEach

                // Strict matching with modify: the first local codec that passes wins, so local
                // list order decides which of several compatible local codecs is used.
                val matchingLocalCodec =
                    localCaps.codecs!!.firstOrNull { matchCodecs(it, remoteCodec, true, true) }

                if (null == matchingLocalCodec) return@forEach

                // Mime type, kind, clock rate and channels come from the local codec, while
                // payload types and parameters are kept for both sides; a null kind or clockRate
                // on the local codec throws at !!.
                val extendedCodec = ExtendedRtpCodec(
                    mimeType = matchingLocalCodec.mimeType,
                    kind = matchingLocalCodec.kind!!,
                    clockRate = matchingLocalCodec.clockRate!!,
                    channels = matchingLocalCodec.numChannels,
                    localParameters = matchingLocalCodec.parameters,
                    remoteParameters = remoteCodec.parameters,
                    rtcpFeedback = reduceRtcpFeedback(matchingLocalCodec, remoteCodec),
                    localPayloadType = matchingLocalCodec.preferredPayloadType,
                    remotePayloadType = remoteCodec.preferredPayloadType,
                )
                extendedRtpCapabilities.codecs.add(extendedCodec)
            }

            // Match RTX codecs
            extendedRtpCapabilities.codecs.forEach { extendedCodec ->
                val matchingLocalRtxCodec = localCaps.codecs!!.firstOrNull { codec ->
                    isRtxCodec(codec) && codec.parameters["apt"]
                        .toString() == extendedCodec.localPayloadType.toString()
                }
                val matchingRemoteRtxCodec = remoteCaps.codecs!!.firstOrNull { codec ->
                    isRtxCodec(codec) && codec.parameters["apt"].toString() == extendedCodec.remotePayloadType.toString()
                }
                // Both fields are set only when each side has an RTX codec whose apt, compared as
                // its toString form, equals that side's media payload type in toString form. If
                // only one side has such an RTX codec, neither RTX payload type is set.
                if (null != matchingLocalRtxCodec && null != matchingRemoteRtxCodec) {
                    extendedCodec.localRtxPayloadType =
                        matchingLocalRtxCodec.preferredPayloadType
                    extendedCodec.remoteRtxPayloadType =
                        matchingRemoteRtxCodec.preferredPayloadType
                }
            }
            // Match header extentions
            remoteCaps.headerExtensions.forEach { remoteExt ->
                val matchingLocalExt = localCaps.headerExtensions?.firstOrNull { matchHeaderExtentions(it, remoteExt) }

                if (null == matchingLocalExt) return@forEach

                // recvId is the local preferred id and sendId the remote one. encrypt comes from
                // the local side, and a null kind, uri, id or local encrypt throws.
                val extendedExt = ExtendedRtpHeaderExtension(kind = remoteExt.kind!!,
                    uri = remoteExt.uri!!,
                    recvId = requireNotNull(matchingLocalExt.preferredId),
                    sendId = requireNotNull(remoteExt.preferredId),
                    encrypt = requireNotNull(matchingLocalExt.preferredEncrypt),
                    direction = RtpHeaderDirection.SendRecv
                )

                // Mirrors the remote direction into the local view, so remote RecvOnly becomes
                // SendOnly and remote SendOnly becomes RecvOnly. A null direction keeps the
                // SendRecv set above.
                when (remoteExt.direction) {
                    RtpHeaderDirection.SendRecv -> {
                        extendedExt.direction = RtpHeaderDirection.SendRecv
                    }
                    RtpHeaderDirection.RecvOnly -> {
                        extendedExt.direction = RtpHeaderDirection.SendOnly
                    }
                    RtpHeaderDirection.SendOnly -> {
                        extendedExt.direction = RtpHeaderDirection.RecvOnly
                    }
                    RtpHeaderDirection.Inactive -> {
                        extendedExt.direction = RtpHeaderDirection.Inactive
                    }
                    else -> {}
                }

                extendedRtpCapabilities.headerExtensions.add(extendedExt)
            }

            return extendedRtpCapabilities
        }

        /**
         * Builds RTP parameters for a probation stream from video parameters, after validating
         * them. The result has one encoding with RTP_PROBATOR_SSRC, RTCP cname "probator", the
         * first video codec with payload type RTP_PROBATOR_CODEC_PAYLOAD_TYPE, and the same header
         * extensions. An empty codec list makes first() throw NoSuchElementException.
         */
        fun generateProbatorRtpParameters(videoRtpParameters: LocalRtpParameters): LocalRtpParameters {
            validateRtpParameters(videoRtpParameters)

            var rtpParameters = LocalRtpParameters()

            // Update encodings.
            val probatorEncoding = CommonRtpEncodingParameters()
            probatorEncoding.ssrc = RTP_PROBATOR_SSRC.toLong()
            rtpParameters.encodings = listOf(probatorEncoding)

            // Update rtcp.
            rtpParameters.rtcp = LocalRtcpParameters(
                cname = "probator"
            )

            // The codec object is added, not copied, so setting its payload type also changes it
            // inside videoRtpParameters; the header extension list is shared in the same way.
            rtpParameters.codecs.add(videoRtpParameters.codecs.first())
            rtpParameters.codecs.first().payloadType = RTP_PROBATOR_CODEC_PAYLOAD_TYPE
            rtpParameters.headerExtension = videoRtpParameters.headerExtension

            return rtpParameters
        }

        /**
         * Chooses which codecs to send. With capCodec, it takes the first codec that matches
         * non-strictly and without modification, plus the codec right after it if that one is RTX.
         * For example [VP8, rtx, H264] with capCodec H264 gives [H264], since nothing follows
         * H264. Without capCodec, an empty list makes first() throw NoSuchElementException.
         */
        fun reduceCodecs(
            codecs: List<LocalRtpCodecParameters>,
            capCodec: LocalRtpCodecParameters?
        ): List<LocalRtpCodecParameters> {
            val filteredCodecs = mutableListOf<LocalRtpCodecParameters>()

            // If a capability codec is given, take the matching one and possible RTX.

            if (null != capCodec) {
                for (i in codecs.indices) {
                    if (!matchCodecs(codecs[i], capCodec)) continue

                    filteredCodecs.add(codecs[i])

                    // getOrNull keeps the last index safe to read: past the end it yields null,
                    // which isRtxCodec treats as not RTX.
                    if (isRtxCodec(codecs.getOrNull(i + 1))) {
                        filteredCodecs.add(codecs[i + 1])
                    }
                    break
                }

                if (filteredCodecs.isEmpty()) {
                    throw Exception("No matching codec found")
                }

                // Otherwise take the first codec and possible RTX
            } else {
                filteredCodecs.add(codecs.first())
                if (codecs.size > 1 && isRtxCodec(codecs[1])) filteredCodecs.add(
                    codecs[1]
                )
            }
            return filteredCodecs
        }

        /**
         * Builds send parameters for one kind as the remote side should see them. Codec payload
         * types are the local ones, codec parameters are the remote ones, and RTX codecs carry an
         * apt equal to the local media payload type. A header extension is kept when its kind is
         * unset or equal and its direction allows sending, and it uses sendId as its id.
         */
        fun getSendingRemoteRtpParameters(
            kind: RTCRtpMediaType, extendedRtpCapabilities: ExtendedRtpCapabilities
        ): LocalRtpParameters {
            val rtpParameters =
                LocalRtpParameters(
                    null,
                    mutableListOf(),
                    mutableListOf(),
                    listOf(),
                    LocalRtcpParameters()
                )
            extendedRtpCapabilities.codecs.forEach { extendedCodec ->
                if (extendedCodec.kind != kind) return@forEach

                val codec = LocalRtpCodecParameters(
                    mimeType = extendedCodec.mimeType,
                    clockRate = extendedCodec.clockRate,
                    payloadType = extendedCodec.localPayloadType!!,
                    numChannels = extendedCodec.channels,
                    parameters = extendedCodec.remoteParameters!!,
                    rtcpFeedback = extendedCodec.rtcpFeedback.toMutableList()
                )
                rtpParameters.codecs.add(codec)

                if (null == extendedCodec.localRtxPayloadType) return@forEach

                // The RTX codec takes the media codec's clock rate, and its apt holds the local
                // media payload type as a JSON string, for example "96".
                val rtxCodec =
                    LocalRtpCodecParameters(
                        mimeType = RTCRtpMediaType.value(kind) + "/" + "rtx",
                        clockRate = extendedCodec.clockRate,
                        payloadType = extendedCodec.localRtxPayloadType!!,
                        parameters = mutableMapOf("apt" to JsonPrimitive(extendedCodec.localPayloadType.toString()))
                    )
                rtpParameters.codecs.add(rtxCodec)
            }
            extendedRtpCapabilities.headerExtensions.forEach { extendedExtension ->
                if (!(extendedExtension.kind == null || extendedExtension.kind == kind)
                    || !(extendedExtension.direction == RtpHeaderDirection.SendRecv || extendedExtension.direction == RtpHeaderDirection.SendOnly)
                ) {
                    return@forEach
                }
                val ext =
                    RtpHeaderExtensionParameters(
                        extendedExtension.uri,
                        extendedExtension.sendId,
                        extendedExtension.encrypt,
                        ""
                    )
                rtpParameters.headerExtension.add(ext)
            }
            // Reduce codecs' RTCP feedback. Use Transport-CC if available,
            // REMB otherwise.
            if (rtpParameters.headerExtension.any { it.uri == "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01" } ) {
                rtpParameters.codecs.forEach { codec ->
                    codec.rtcpFeedback = codec.rtcpFeedback.filter { it.type != "goog-remb" }.toMutableList()
                }
            } else if (rtpParameters.headerExtension.any { it.uri == "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time" }) {
                rtpParameters.codecs.forEach { codec ->
                    codec.rtcpFeedback = codec.rtcpFeedback.filter { it.type != "transport-cc" }.toMutableList()
                }
            } else {
                rtpParameters.codecs.forEach { codec ->
                    codec.rtcpFeedback = codec.rtcpFeedback.filter { fb -> fb.type != "transport-cc" && fb.type != "goog-remb" }.toMutableList()
                }
            }
            return rtpParameters
        }

        /**
         * Builds receive capabilities from the negotiated set for all kinds. Codecs use the remote
         * payload types with the local parameters, and RTX entries follow with apt set to the
         * remote media payload type. Header extensions with direction SendRecv or RecvOnly are
         * kept, with recvId as the preferred id.
         */
        fun getRecvRtpCapabilities(extendedRtpCapabilities: ExtendedRtpCapabilities): RtpCapabilities {
            val rtpCapabilities = RtpCapabilities(mutableListOf(), mutableListOf())

            extendedRtpCapabilities.codecs.forEach { extendedCodec ->

                val codec = LocalRtpCodecParameters(
                    mimeType = extendedCodec.
                    mimeType,
                    kind = extendedCodec.kind,
                    clockRate = extendedCodec.clockRate,
                    numChannels = extendedCodec.channels,
                    parameters = extendedCodec.localParameters!!,
                    rtcpFeedback = extendedCodec.rtcpFeedback.toMutableList(),
                    payloadType = extendedCodec.remotePayloadType
                )

                rtpCapabilities.codecs!!.add(codec)

                if (null == extendedCodec.remoteRtxPayloadType) return@forEach

                val rtxCodec =
                    LocalRtpCodecParameters(
                        mimeType = RTCRtpMediaType.value(extendedCodec.kind) + "/" + "rtx",
                        clockRate = extendedCodec.clockRate,
                        payloadType = extendedCodec.remoteRtxPayloadType,
                        parameters = mutableMapOf("apt" to JsonPrimitive(extendedCodec.remotePayloadType!!.toString())),
                        rtcpFeedback = mutableListOf(),
                        kind = extendedCodec.kind
                    )
                rtpCapabilities.codecs!!.add(rtxCodec)
            }

            extendedRtpCapabilities.headerExtensions?.forEach { extendedExtension ->

                if((extendedExtension.direction != RtpHeaderDirection.SendRecv) &&  (extendedExtension.direction != RtpHeaderDirection.RecvOnly)) {
                    return@forEach
                }

                val ext =
                    RtpHeaderExtension(
                        kind = extendedExtension.kind,
                        uri = extendedExtension.uri,
                        preferredId = extendedExtension.recvId,
                        preferredEncrypt = extendedExtension.encrypt,
                        direction = extendedExtension.direction
                    )
                rtpCapabilities.headerExtensions.add(ext)
            }
            return rtpCapabilities
        }

        /**
         * Builds local send parameters for one kind, with the same codec and header extension
         * selection as getSendingRemoteRtpParameters. Here codecs carry the local parameters and
         * kind, and RTCP feedback is not trimmed.
         */
        fun getSendingRtpParameters(
            kind: RTCRtpMediaType,
            extendedRtpCapabilities: ExtendedRtpCapabilities
        ): LocalRtpParameters {
            val rtpParameters = LocalRtpParameters(
                null,
                mutableListOf(),
                mutableListOf(),
                emptyList(),
                LocalRtcpParameters()
            )
            extendedRtpCapabilities.codecs.forEach { extendedCodec ->
                if (extendedCodec.kind != kind) return@forEach
                val codec =
                    LocalRtpCodecParameters(
                        kind = extendedCodec.kind,
                        mimeType = extendedCodec.mimeType,
                        clockRate = extendedCodec.clockRate,
                        numChannels = extendedCodec.channels,
                        parameters = extendedCodec.localParameters!!,
                        rtcpFeedback = extendedCodec.rtcpFeedback.toMutableList(),
                        payloadType = extendedCodec.localPayloadType!!,
                    )

                rtpParameters.codecs.add(codec)

                if (extendedCodec.localRtxPayloadType == null) return@forEach

                val rtxCodec =
                    LocalRtpCodecParameters(
                        mimeType = RTCRtpMediaType.value(extendedCodec.kind) + "/" + "rtx",
                        clockRate = extendedCodec.clockRate,
                        payloadType = extendedCodec.localRtxPayloadType!!,
                        parameters = mutableMapOf("apt" to JsonPrimitive(extendedCodec.localPayloadType!!.toString()))
                    )

                rtpParameters.codecs.add(rtxCodec);
            }
            extendedRtpCapabilities.headerExtensions.forEach { extendedExtension ->
                if ((extendedExtension.kind != null && extendedExtension.kind != kind)
                    || (extendedExtension.direction != RtpHeaderDirection.SendRecv
                            && extendedExtension.direction != RtpHeaderDirection.SendOnly)
                ) {
                    return@forEach
                }
                val ext =
                    RtpHeaderExtensionParameters(
                        extendedExtension.uri,
                        extendedExtension.sendId,
                        extendedExtension.encrypt,
                        ""
                    )
                rtpParameters.headerExtension.add(ext)
            }
            return rtpParameters
        }


        /**
         * True when at least one negotiated codec has this kind; an empty codec list gives false.
         */
        fun canSend(
            kind: RTCRtpMediaType,
            extendedRtpCapabilities: ExtendedRtpCapabilities
        ): Boolean {
            return extendedRtpCapabilities.codecs.any { it.kind == kind }
        }

        /**
         * Validates, and so normalizes, the given parameters, then accepts them only if a
         * negotiated codec's remote payload type equals the first codec's payload type; for
         * example a first codec with 100 matches remotePayloadType 100. Empty codecs or a null
         * capability set give false, and invalid parameters throw.
         */
        fun canReceive(
            rtpParameters: LocalRtpParameters,
            extendedRtpCapabilities: ExtendedRtpCapabilities?
        ): Boolean {
            validateRtpParameters(rtpParameters)
            if (rtpParameters.codecs.isEmpty()) {
                return false
            }
            val firstMediaCodec = rtpParameters.codecs.first()

            extendedRtpCapabilities?.let {
                return extendedRtpCapabilities.codecs.any {
                    it.remotePayloadType == firstMediaCodec.payloadType
                }
            }
            return false
        }
    }
}
