/*
 * Holds a parsed session description as a serializable object and turns it back into SDP text. The
 * write method walks the session-level fields in a fixed order, then each media section in list
 * order. Each value present becomes one "<letter>=<value>" line, with the value text produced by
 * SdpGrammar. Null fields and null lists add no lines. The lines are joined with CRLF, and a CRLF
 * also follows the last line.
 */
package io.evbenor.media

import io.evbenor.media.handlers.sdp.Connection
import io.evbenor.media.handlers.sdp.Fingerprint
import io.evbenor.media.handlers.sdp.MediaObject
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import io.evbenor.media.utils.sdp.SdpGrammar

/**
 * Every property has a null or empty default, so the object can be built, or decoded from JSON,
 * with any subset of fields present. The var properties can be reassigned after construction. The
 * media list is mutable, so sections can also be added or removed in place before calling write.
 */
@Serializable
class SdpObject(
    @JsonNames("version") val version: Int? = null,
    @JsonNames("origin") val origin: Origin? = null,
    @JsonNames("name") val name: String? = null,
    @JsonNames("invalid") val invalid: List<Invalid> = emptyList(),
    @JsonNames("description") val description: String? = null,
    @JsonNames("timing") val timing: Timing? = null,
    @JsonNames("connection") val connection: Connection? = null,
    @JsonNames("iceUfrag") val iceUfrag: String? = null,
    @JsonNames("icePwd") val icePwd: String? = null,
    @JsonNames("fingerprint") var fingerprint: Fingerprint? = null,
    @JsonNames("media") var media: MutableList<MediaObject> = mutableListOf(),
    @JsonNames("groups") var groups: List<Group> = emptyList(),
    @JsonNames("msidSemantic") var msidSemantic: MsidSemantic? = null,
    @JsonNames("icelite") var icelite: String? = null,
    @JsonNames("extmapAllowMixed") var extmapAllowMixed: String? = null,
) {
    /**
     * Builds the text from a list of lines, so the order of the add calls is the order in the
     * output. Session lines come first: v, o, s, i, c, t, then session attributes, then one block
     * per media section. For example, an object with only version and name set yields exactly two
     * lines, v= followed by s=, each ending in CRLF.
     */
    fun write(): String {
        val sdp = mutableListOf<String>()

        version?.let {
            // Interpolating the char literal 'v' produces the line prefix "v=". The same pattern
            // is used for every line type below.
            sdp.add("${'v'}=${SdpGrammar.writeVersion(it)}")
        }

        origin?.let {
            sdp.add("${'o'}=${SdpGrammar.writeOrigin(it)}")
        }

        name?.let {
            sdp.add("${'s'}=${SdpGrammar.writeName(it)}")
        }

        description?.let {
            sdp.add("${'i'}=${SdpGrammar.writeDescription(it)}")
        }

        connection?.let {
            sdp.add("${'c'}=${SdpGrammar.writeConnection(it)}")
        }

        timing?.let {
            sdp.add("${'t'}=${SdpGrammar.writeTiming(it)}")
        }

        icelite?.let {
            sdp.add("${'a'}=${SdpGrammar.writeIcelite(it)}")
        }

        iceUfrag?.let {
            sdp.add("${'a'}=${SdpGrammar.writeIceufrag(it)}")
        }

        icePwd?.let {
            sdp.add("${'a'}=${SdpGrammar.writeIcepwd(it)}")
        }

        fingerprint?.let {
            sdp.add("${'a'}=${SdpGrammar.writeFingerprint(it)}")
        }

        groups.forEach { item ->
            sdp.add("${'a'}=${SdpGrammar.writeGroups(item)}")
        }

        // Any non-null value writes the fixed attribute line, and the string's content is never
        // used. This differs from the media-level flag below, which must be exactly true.
        if (extmapAllowMixed != null) {
            sdp.add("${'a'}=extmap-allow-mixed")
        }

        msidSemantic?.let {
            sdp.add("${'a'}=${SdpGrammar.writeMsidsemantic(it)}")
        }

        // The m-line opens a media block. Every line added until the next m-line belongs to that
        // section. Type, port, protocol and payloads are force-unwrapped, so a media object
        // missing any of them throws a NullPointerException. That exception abandons the whole
        // write, and no text is returned.
        media.forEach { m ->
            sdp.add("${'m'}=${SdpGrammar.writeMline(m.type!!, m.port!!, m.protocol!!, m.payloads!!)}")

            // Media-level i, c and b lines are added before any a= attribute lines of the same
            // section.
            m.description?.let { description ->
                sdp.add("${'i'}=${SdpGrammar.writeDescription(description)}")
            }

            m.connection?.let { connection ->
                sdp.add("${'c'}=${SdpGrammar.writeConnection(connection)}")
            }

            // Because of the safe call, a null list and an empty list both contribute no lines.
            // List entries are written in their stored order.
            m.bandwidth?.forEach { bandwidth ->
                sdp.add("${'b'}=${SdpGrammar.writeBandwidth(bandwidth)}")
            }

            m.rtp?.forEach { rtp ->
                sdp.add("${'a'}=${SdpGrammar.writeRtp(rtp)}")
            }

            m.fmtp?.forEach { fmtp ->
                sdp.add("${'a'}=${SdpGrammar.writeFmtp(fmtp)}")
            }

            m.rtcp?.let { rtcp ->
                sdp.add("${'a'}=${SdpGrammar.writeRtcp(rtcp)}")
            }

            m.rtcpFbTrrInt?.forEach { rtcpFbTrrInt ->
                sdp.add("${'a'}=${SdpGrammar.writeRtcpfbtrrint(rtcpFbTrrInt)}")
            }

            m.rtcpFb?.forEach { rtcpFb ->
                sdp.add("${'a'}=${SdpGrammar.writeRtcpfb(rtcpFb)}")
            }

            m.ext?.forEach { ext ->
                sdp.add("${'a'}=${SdpGrammar.writeExt(ext)}")
            }

            // Only a value of true adds the line. Both false and null skip it.
            if (m.extmapAllowMixed == true) {
                sdp.add("${'a'}=extmap-allow-mixed")
            }

            m.crypto?.forEach { crypto ->
                sdp.add("${'a'}=${SdpGrammar.writeCrypto(crypto)}")
            }

            m.setup?.let {
                sdp.add("${'a'}=${SdpGrammar.writeSetup(it)}")
            }

            m.mid?.let {
                sdp.add("${'a'}=${SdpGrammar.writeMid(it)}")
            }

            m.msid?.let {
                sdp.add("${'a'}=${SdpGrammar.writeMsid(it)}")
            }

            m.ptime?.let {
                sdp.add("${'a'}=${SdpGrammar.writePtime(it)}")
            }

            m.maxptime?.let {
                sdp.add("${'a'}=${SdpGrammar.writeMaxptime(it)}")
            }

            m.direction?.let {
                sdp.add("${'a'}=${SdpGrammar.writeDirection(it)}")
            }

            // These media-level ICE and fingerprint lines are written independently of the
            // session-level ones. An object with both set emits both.
            m.iceUfrag?.let {
                sdp.add("${'a'}=${SdpGrammar.writeIceufrag(it)}")
            }

            m.icePwd?.let {
                sdp.add("${'a'}=${SdpGrammar.writeIcepwd(it)}")
            }

            m.fingerprint?.let {
                sdp.add("${'a'}=${SdpGrammar.writeFingerprint(it)}")
            }

            m.candidates?.forEach { candidate ->
                sdp.add("${'a'}=${SdpGrammar.writeCandidates(candidate)}")
            }

            // End-of-candidates is added after all candidate lines of the same section.
            m.endOfCandidates?.let {
                sdp.add("${'a'}=${SdpGrammar.writeEndofcandidates(it)}")
            }

            m.iceOptions?.let {
                sdp.add("${'a'}=${SdpGrammar.writeIceoptions(it)}")
            }

            m.ssrcs?.forEach { ssrc ->
                sdp.add("${'a'}=${SdpGrammar.writeSsrcs(ssrc)}")
            }

            m.ssrcGroups?.forEach { sourceGroup ->
                sdp.add("${'a'}=${SdpGrammar.writeSsrcgroups(sourceGroup)}")
            }

            m.rtcpMux?.let {
                sdp.add("${'a'}=${SdpGrammar.writeRtcpmux(it)}")
            }

            m.rtcpRsize?.let {
                sdp.add("${'a'}=${SdpGrammar.writeRtcprsize(it)}")
            }

            m.sctpmap?.let {
                sdp.add("${'a'}=${SdpGrammar.writeSctpmap(it)}")
            }

            m.xGoogleFlag?.let {
                sdp.add("${'a'}=${SdpGrammar.writeXgoogleflag(it)}")
            }

            m.rids?.forEach { rid ->
                sdp.add("${'a'}=${SdpGrammar.writeRids(rid)}")
            }

            m.imageattrs?.forEach { imageattrs ->
                sdp.add("${'a'}=${SdpGrammar.writeImageattrs(imageattrs)}")
            }

            m.simulcast?.let {
                sdp.add("${'a'}=${SdpGrammar.writeSimulcast(it)}")
            }

            m.framerate?.let {
                sdp.add("${'a'}=${SdpGrammar.writeFramerate(it)}")
            }

            m.sourceFilter?.let {
                sdp.add("${'a'}=${SdpGrammar.writeSourcefilter(it)}")
            }

            m.bundleOnly?.let {
                sdp.add("${'a'}=${SdpGrammar.writeBundleonly(it)}")
            }

            m.label?.let {
                sdp.add("${'a'}=${SdpGrammar.writeLabel(it)}")
            }

            m.sctpPort?.let {
                sdp.add("${'a'}=${SdpGrammar.writeSctpport(it)}")
            }

            m.maxMessageSize?.let {
                sdp.add("${'a'}=${SdpGrammar.writeMaxmessagesize(it)}")
            }
        }

        // The postfix terminates the last line as well. For example, lines "a" and "b" give
        // "a\r\nb\r\n". An object with nothing set gives an empty list, and the result is just
        // "\r\n".
        return sdp.joinToString("\r\n", postfix = "\r\n")
    }
}
