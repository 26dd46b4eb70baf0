/*
 * Checks SDPUtils on two fixed descriptions. The first is a full offer with audio, simulcast video
 * and a data channel; the second is a minimal one whose attributes have empty values. The first
 * test reads fields from the parsed model, then requires that writing, reparsing and rewriting
 * gives the same text, line for line as many as the input. The second test checks how parseParams
 * types values. The third checks that empty values survive and that an unrecognised attribute line
 * is left out on write.
 */
package io.evbenor.media

import io.evbenor.media.utils.RtpHeaderDirection
import io.evbenor.media.utils.sdp.SDPUtils
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SdpTest {
    /**
     * Lines are joined with CRLF and end with one, as SDP text is written.
     */
    private val offer = listOf(
        "v=0",
        "o=- 4611731400430051336 2 IN IP4 127.0.0.1",
        "s=-",
        "t=0 0",
        "a=group:BUNDLE 0 1 2",
        "a=msid-semantic: WMS stream1",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111",
        "c=IN IP4 0.0.0.0",
        "a=rtcp:9 IN IP4 0.0.0.0",
        "a=ice-ufrag:ufragA",
        "a=ice-pwd:pwdpwdpwdpwdpwdpwdpwdpwd",
        "a=ice-options:trickle",
        "a=fingerprint:sha-256 AB:CD:EF:01",
        "a=setup:actpass",
        "a=mid:0",
        "a=extmap:1 urn:ietf:params:rtp-hdrext:sdes:mid",
        "a=sendonly",
        "a=msid:stream1 audio1",
        "a=rtcp-mux",
        "a=rtpmap:111 opus/48000/2",
        "a=rtcp-fb:111 transport-cc",
        "a=fmtp:111 minptime=10;useinbandfec=1",
        "a=ssrc:1001 cname:abc",
        "a=candidate:1 1 udp 2122260223 192.0.2.1 50000 typ host generation 0",
        "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103",
        "c=IN IP4 0.0.0.0",
        "a=ice-ufrag:ufragA",
        "a=ice-pwd:pwdpwdpwdpwdpwdpwdpwdpwd",
        "a=fingerprint:sha-256 AB:CD:EF:01",
        "a=setup:actpass",
        "a=mid:1",
        "a=extmap:4/sendonly urn:3gpp:video-orientation",
        "a=sendonly",
        "a=rtcp-mux",
        "a=rtcp-rsize",
        "a=rtpmap:96 VP8/90000",
        "a=rtcp-fb:96 nack pli",
        "a=rtpmap:97 rtx/90000",
        "a=fmtp:97 apt=96",
        "a=rtpmap:102 H264/90000",
        "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f",
        "a=rtpmap:103 rtx/90000",
        "a=fmtp:103 apt=102",
        "a=rid:h send",
        "a=rid:l send max-width=320",
        "a=simulcast:send h;l",
        "a=ssrc-group:FID 2001 2002",
        "a=ssrc:2001 cname:abc",
        "a=ssrc:2001 msid:stream1 video1",
        "a=ssrc:2002 cname:abc",
        "m=application 9 UDP/DTLS/SCTP webrtc-datachannel",
        "c=IN IP4 0.0.0.0",
        "a=mid:2",
        "a=sctp-port:5000",
        "a=max-message-size:262144",
    ).joinToString("\r\n", postfix = "\r\n")

    @Test
    fun `D1 parses an offer, writes it back and parses the same`() {
        val sdp = SDPUtils.parse(offer)
        // The session id exceeds the Int range, so it must be parsed as a Long.
        assertEquals(4611731400430051336L, sdp.origin!!.sessionId)
        assertEquals("BUNDLE", sdp.groups.single().type)
        assertEquals("0 1 2", sdp.groups.single().mids)
        assertEquals("stream1", sdp.msidSemantic!!.token)
        assertEquals(listOf("0", "1", "2"), sdp.media.map { it.mid })

        // The destructuring needs at least three media sections, which the offer's audio, video
        // and application m-lines give.
        val (audio, video, data) = sdp.media
        assertEquals("opus", audio.rtp!!.single().codec)
        // encoding holds the channel count, the 2 in "opus/48000/2".
        assertEquals(2, audio.rtp!!.single().encoding)
        assertEquals("minptime=10;useinbandfec=1", audio.fmtp!!.single().config)
        assertEquals("transport-cc", audio.rtcpFb!!.single().type)
        assertEquals("urn:ietf:params:rtp-hdrext:sdes:mid", audio.ext!!.single().uri)
        assertEquals(RtpHeaderDirection.SendOnly, audio.direction)
        assertEquals("ufragA", audio.iceUfrag)
        assertEquals("AB:CD:EF:01", audio.fingerprint!!.hash)
        assertEquals(IceCandidateType.host, audio.candidates!!.single().type)
        assertEquals(50000, audio.candidates!!.single().port)

        assertEquals(listOf(96, 97, 102, 103), video.rtp!!.map { it.payload })
        // "nack pli" is a single rtcp-fb line, read as type nack with subtype pli.
        assertEquals("pli", video.rtcpFb!!.single().subtype)
        // The direction comes from the "/sendonly" suffix of "a=extmap:4/sendonly".
        assertEquals("sendonly", video.ext!!.single().direction)
        // The last fmtp belongs to payload type 103, whose rtx points at 102.
        assertEquals("apt=102", video.fmtp!!.last().config)
        assertEquals(listOf("h", "l"), video.rids!!.map { it.id })
        assertEquals("max-width=320", video.rids!![1].params)
        assertEquals("h;l", video.simulcast!!.list1)
        assertEquals("2001 2002", video.ssrcGroups!!.single().ssrcs)
        // There is one entry per a=ssrc line, so 2001 appears twice: once for cname and once for
        // msid.
        assertEquals(listOf(2001L, 2001L, 2002L), video.ssrcs!!.map { it.id })
        // value is the text after the attribute name and its colon.
        assertEquals("stream1 video1", video.ssrcs!![1].value)

        assertEquals("webrtc-datachannel", data.payloads)
        assertEquals(5000, data.sctpPort)
        assertEquals(262144, data.maxMessageSize)

        val written = SDPUtils.write(sdp)
        // The written text is compared with a rewrite of itself, not with the input, so the test
        // holds the writer to a stable output.
        assertEquals(written, SDPUtils.parse(written).write())
        // Both texts end in CRLF, so lines() yields a trailing empty element on each side. Equal
        // counts mean no line was lost or added.
        assertEquals(offer.lines().size, written.lines().size)
    }

    @Test
    fun `D1 parseParams keeps numbers as numbers and others as text`() {
        // The space after the semicolon is dropped from the key, and numeric values become number
        // primitives.
        assertEquals(
            mapOf("minptime" to JsonPrimitive(10), "useinbandfec" to JsonPrimitive(1)),
            SDPUtils.parseParams("minptime=10; useinbandfec=1")
        )
        val params = SDPUtils.parseParams("profile-level-id=42e01f;flag")
        // "42e01f" is not a number, so it stays text.
        assertEquals("42e01f", params["profile-level-id"]!!.content)
        // A key with no "=" maps to a primitive whose content is null.
        assertNull(params["flag"]!!.contentOrNull)
    }

    @Test
    fun `empty values are kept and written without trailing text`() {
        // Each attribute here has an empty or unusual value. The last line is an attribute the
        // parser does not know.
        val text = listOf(
            "v=0", "o=- 1 1 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE", "a=msid-semantic: WMS",
            "m=audio 9 RTP/AVP 0", "a=rtpmap:0 PCMU/8000", "a=rtcp-fb:0 trr-int 100", "a=ssrc:1 cname",
            "a=x-unknown:1",
        ).joinToString("\r\n", postfix = "\r\n")
        val sdp = SDPUtils.parse(text)
        // "a=group:BUNDLE" with no mids gives an empty string, not null.
        assertEquals("", sdp.groups.single().mids)
        assertEquals("", sdp.msidSemantic!!.token)
        assertEquals(100, sdp.media[0].rtcpFbTrrInt!!.single().value)
        // "trr-int 100" is parsed into rtcpFbTrrInt, leaving rtcpFb an empty list rather than
        // null.
        assertEquals(emptyList<Any>(), sdp.media[0].rtcpFb)
        assertEquals("", sdp.media[0].ssrcs!!.single().value)
        // The write matches the input exactly except for the unknown attribute line, which is not
        // kept.
        assertEquals(text.replace("a=x-unknown:1\r\n", ""), sdp.write())

        // A description with no media keeps its session lines.
        val session = text.substringBefore("m=")
        // Parsing text with no m= line must still give its session lines back on write.
        assertEquals(session, SDPUtils.parse(session).write())
    }
}
