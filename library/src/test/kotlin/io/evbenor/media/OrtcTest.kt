/*
 * Checks Ortc's capability negotiation between an engine offer parsed from SDP and a router
 * description decoded from JSON. nativeCapabilities parses a fixed offer through SDPUtils and
 * CommonUtils, and routerCapabilities decodes ROUTER_CAPABILITIES. Both are passed through
 * validateRtpCapabilities first, so a malformed input fails before any assertion. The main test
 * builds one extended result and feeds it to the receive, sending, canReceive, reduceCodecs and
 * probator calls. The other tests cover an H264 profile mismatch and capabilities that validation
 * refuses.
 */
package io.evbenor.media

import io.evbenor.media.handlers.sdp.CommonUtils
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.sdp.SDPUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OrtcTest {
    /**
     * ignoreUnknownKeys lets decoding skip JSON fields that RtpCapabilities does not declare
     * instead of failing on them.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** What the engine offers, read the way the handler reads it: from an SDP offer. */
    private fun nativeCapabilities(h264ProfileLevelId: String = "42e01f"): RtpCapabilities = CommonUtils.extractRtpCapabilities(
        SDPUtils.parse(
            listOf(
                "v=0", "o=- 1 1 IN IP4 127.0.0.1", "s=-", "t=0 0",
                "m=audio 9 UDP/TLS/RTP/SAVPF 111", "a=mid:0",
                "a=extmap:1 urn:ietf:params:rtp-hdrext:sdes:mid",
                "a=rtpmap:111 opus/48000/2", "a=rtcp-fb:111 transport-cc", "a=fmtp:111 minptime=10;useinbandfec=1",
                "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103", "a=mid:1",
                "a=extmap:1 urn:ietf:params:rtp-hdrext:sdes:mid",
                "a=rtpmap:96 VP8/90000", "a=rtcp-fb:96 nack", "a=rtcp-fb:96 nack pli", "a=rtcp-fb:96 goog-remb",
                "a=rtpmap:97 rtx/90000", "a=fmtp:97 apt=96",
                "a=rtpmap:102 H264/90000", "a=rtcp-fb:102 nack",
                "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=$h264ProfileLevelId",
                "a=rtpmap:103 rtx/90000", "a=fmtp:103 apt=102",
            ).joinToString("\r\n", postfix = "\r\n")
        )
    ).also { Ortc.validateRtpCapabilities(it) }

    /**
     * Decodes a fresh object on each call, so one test cannot change what another reads.
     */
    private fun routerCapabilities(): RtpCapabilities = json.decodeFromString<RtpCapabilities>(ROUTER_CAPABILITIES)
        .also { Ortc.validateRtpCapabilities(it) }

    @Test
    fun `D2 extended and receive capabilities from native and router capabilities`() {
        val extended = Ortc.getExtendedRtpCapabilities(nativeCapabilities(), routerCapabilities())

        // The codecs follow the native offer's order. The rtx entries are not listed on their own;
        // they appear as the rtx payload types of the codec they repeat.
        assertEquals(listOf("audio/opus", "video/VP8", "video/H264"), extended.codecs.map { it.mimeType })
        // Index 2 is H264 because of the order asserted just above.
        val h264 = extended.codecs[2]
        // Worked example: the local payload type 102 comes from the offer's "a=rtpmap:102". The
        // remote 125 is the router's preferredPayloadType. The rtx values 103 and 107 are the
        // entries whose apt points at 102 and at 125.
        assertEquals(102, h264.localPayloadType)
        assertEquals(125, h264.remotePayloadType)
        assertEquals(103, h264.localRtxPayloadType)
        assertEquals(107, h264.remoteRtxPayloadType)
        assertEquals("42e01f", h264.localParameters["profile-level-id"]!!.content)
        // Both sides list only nack for H264, so exactly one entry is expected.
        assertEquals(listOf("nack"), h264.rtcpFeedback.map { it.type })
        // A codec without parameters (VP8) still pairs its feedback with the router's.
        val feedback = { fbs: List<RtcpFeedback> -> fbs.map { "${it.type} ${it.parameter}".trim() } }
        assertEquals(listOf("nack", "nack pli", "goog-remb"), feedback(extended.codecs[1].rtcpFeedback))
        // Extensions appear once per kind, so distinct is needed to collapse the audio and video
        // mid entries. The router's video-orientation is missing from the native offer and must
        // not appear.
        assertEquals(listOf("urn:ietf:params:rtp-hdrext:sdes:mid"), extended.headerExtensions.map { it.uri }.distinct())

        assertTrue(Ortc.canSend(RTCRtpMediaType.RTCRtpMediaTypeAudio, extended))
        assertTrue(Ortc.canSend(RTCRtpMediaType.RTCRtpMediaTypeVideo, extended))

        val recv = Ortc.getRecvRtpCapabilities(extended)
        // Receive capabilities carry the router's payload types, each rtx right after its codec:
        // 102 follows VP8 101, and 107 follows H264 125.
        assertEquals(
            listOf("audio/opus" to 100, "video/VP8" to 101, "video/rtx" to 102, "video/H264" to 125, "video/rtx" to 107),
            recv.codecs!!.map { it.mimeType to it.payloadType }
        )

        val sending = Ortc.getSendingRtpParameters(RTCRtpMediaType.RTCRtpMediaTypeVideo, extended)
        // Sending parameters keep the native payload types from the offer's m=video line.
        assertEquals(listOf(96, 97, 102, 103), sending.codecs.map { it.payloadType })
        val remoteSending = Ortc.getSendingRemoteRtpParameters(RTCRtpMediaType.RTCRtpMediaTypeVideo, extended)
        // Index 2 is H264 within the video list (VP8, rtx, H264, rtx). The profile it carries is
        // the one from the native offer.
        assertEquals("42e01f", remoteSending.codecs[2].parameters["profile-level-id"]!!.content)
        // Neither transport-cc nor abs-send-time is negotiated, so both congestion feedbacks go.
        assertEquals(listOf("nack", "nack pli"), feedback(remoteSending.codecs[0].rtcpFeedback))

        // 125 is the router's H264 payload type, so it is receivable. 99 matches no extended
        // codec.
        assertTrue(Ortc.canReceive(receiving(125), extended))
        assertFalse(Ortc.canReceive(receiving(99), extended))

        // With null, the first codec (VP8) and its rtx are kept.
        assertEquals(listOf("video/VP8", "video/rtx"), Ortc.reduceCodecs(sending.codecs, null).map { it.mimeType })
        // Passing H264 (payload type 102) keeps it together with its rtx 103.
        assertEquals(
            listOf(102, 103),
            Ortc.reduceCodecs(sending.codecs, sending.codecs[2]).map { it.payloadType }
        )
        // The probator codec and SSRC are fixed by those constants whatever receive parameters are
        // passed in. ssrc is a Long, hence toLong on the expected value.
        val probator = Ortc.generateProbatorRtpParameters(receiving(125))
        assertEquals(RTP_PROBATOR_CODEC_PAYLOAD_TYPE, probator.codecs.single().payloadType)
        assertEquals(RTP_PROBATOR_SSRC.toLong(), probator.encodings!!.single().ssrc)
    }

    @Test
    fun `H264 codecs of another profile do not match, and a codec with no match is refused`() {
        // The profile 640032 differs from the router's 42e01f. H264 and its rtx therefore drop
        // out, leaving opus and VP8.
        val extended = Ortc.getExtendedRtpCapabilities(nativeCapabilities(h264ProfileLevelId = "640032"), routerCapabilities())
        assertEquals(listOf("audio/opus", "video/VP8"), extended.codecs.map { it.mimeType })

        val sending = Ortc.getSendingRtpParameters(RTCRtpMediaType.RTCRtpMediaTypeVideo, extended)
        val vp9 = LocalRtpCodecParameters(mimeType = "video/VP9", clockRate = 90000)
        // VP9 is not among the sending codecs, so reduceCodecs must throw rather than return an
        // empty list.
        assertThrows<Exception> { Ortc.reduceCodecs(sending.codecs, vp9) }
    }

    @Test
    fun `capabilities with a codec that has no mimeType or a bad kind are refused`() {
        assertThrows<Exception> {
            // This codec has a clockRate but no mimeType.
            Ortc.validateRtpCapabilities(json.decodeFromString<RtpCapabilities>("""{"codecs": [{"clockRate": 48000}]}"""))
        }
        assertThrows<Exception> {
            // The mime type's kind part is neither audio nor video.
            Ortc.validateRtpCapabilities(
                json.decodeFromString<RtpCapabilities>("""{"codecs": [{"mimeType": "text/plain", "clockRate": 1}]}""")
            )
        }
        // This extension has a kind and a uri but no preferredId, and the capabilities hold no
        // codecs.
        assertThrows<Exception> {
            Ortc.validateRtpCapabilities(
                json.decodeFromString<RtpCapabilities>("""{"headerExtensions": [{"kind": "audio", "uri": "urn:x"}]}""")
            )
        }
    }

    /**
     * Builds receive parameters with one H264 codec carrying only packetization-mode, at the
     * chosen payload type.
     */
    private fun receiving(payloadType: Int) = LocalRtpParameters(
        codecs = mutableListOf(
            LocalRtpCodecParameters(
                mimeType = "video/H264", clockRate = 90000, payloadType = payloadType,
                parameters = mutableMapOf("packetization-mode" to JsonPrimitive(1)),
            )
        )
    )

    companion object {
        // Each rtx entry's apt names the preferredPayloadType of the codec it repeats: 101 for VP8
        // and 125 for H264.
        const val ROUTER_CAPABILITIES = """{
          "codecs": [
            {"kind": "audio", "mimeType": "audio/opus", "clockRate": 48000, "channels": 2, "preferredPayloadType": 100,
             "rtcpFeedback": [{"type": "transport-cc"}]},
            {"kind": "video", "mimeType": "video/VP8", "clockRate": 90000, "preferredPayloadType": 101,
             "rtcpFeedback": [{"type": "nack"}, {"type": "nack", "parameter": "pli"}, {"type": "goog-remb"}]},
            {"kind": "video", "mimeType": "video/rtx", "clockRate": 90000, "preferredPayloadType": 102, "parameters": {"apt": 101}},
            {"kind": "video", "mimeType": "video/H264", "clockRate": 90000, "preferredPayloadType": 125,
             "parameters": {"level-asymmetry-allowed": 1, "packetization-mode": 1, "profile-level-id": "42e01f"},
             "rtcpFeedback": [{"type": "nack"}]},
            {"kind": "video", "mimeType": "video/rtx", "clockRate": 90000, "preferredPayloadType": 107, "parameters": {"apt": 125}}
          ],
          "headerExtensions": [
            {"kind": "audio", "uri": "urn:ietf:params:rtp-hdrext:sdes:mid", "preferredId": 1, "direction": "sendrecv"},
            {"kind": "video", "uri": "urn:ietf:params:rtp-hdrext:sdes:mid", "preferredId": 1, "direction": "sendrecv"},
            {"kind": "video", "uri": "urn:3gpp:video-orientation", "preferredId": 4, "direction": "sendrecv"}
          ]
        }"""
    }
}
