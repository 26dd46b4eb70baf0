/*
 * Builds the text after "x=" for each kind of SDP line from the media model objects, with one
 * stateless writer per line kind. The writers share no state, so they can be called in any order.
 * Most of them join the fields in a fixed order with single spaces, and an optional part is added
 * only when its value is non-null or non-empty. The flag writers ignore their argument and return
 * fixed text.
 */
package io.evbenor.media.utils.sdp

import io.evbenor.media.Group
import io.evbenor.media.IceCandidate
import io.evbenor.media.IceCandidateType
import io.evbenor.media.MsidSemantic
import io.evbenor.media.Origin
import io.evbenor.media.TcpType
import io.evbenor.media.Timing
import io.evbenor.media.handlers.sdp.Bandwidth
import io.evbenor.media.handlers.sdp.Connection
import io.evbenor.media.handlers.sdp.Crypto
import io.evbenor.media.handlers.sdp.Ext
import io.evbenor.media.handlers.sdp.Fingerprint
import io.evbenor.media.handlers.sdp.Fmtp
import io.evbenor.media.handlers.sdp.Imageattrs
import io.evbenor.media.handlers.sdp.Rid
import io.evbenor.media.handlers.sdp.Rtcp
import io.evbenor.media.handlers.sdp.RtcpFb
import io.evbenor.media.handlers.sdp.RtcpFbTrrInt
import io.evbenor.media.handlers.sdp.Rtp
import io.evbenor.media.handlers.sdp.Sctpmap
import io.evbenor.media.handlers.sdp.Simulcast
import io.evbenor.media.handlers.sdp.SourceFilter
import io.evbenor.media.handlers.sdp.Ssrc
import io.evbenor.media.handlers.sdp.SsrcGroup
import io.evbenor.media.utils.RtpHeaderDirection

/**
 * Writes the text after "x=" of each SDP line; SdpObject.write adds the prefix and CRLF. What one
 * writer writes, the grammar parses back to the same object.
 */
internal object SdpGrammar {
    fun writeVersion(version: Int) = "$version"
    fun writeOrigin(o: Origin) = "${o.username} ${o.sessionId} ${o.sessionVersion} ${o.netType} IP${o.ipVer} ${o.address}"
    fun writeName(name: String) = name
    fun writeDescription(description: String) = description
    fun writeTiming(t: Timing) = "${t.start} ${t.stop}"
    /**
     * The network type is always written as "IN" here, whereas the origin and rtcp writers take it
     * from a field.
     */
    fun writeConnection(c: Connection) = "IN IP${c.version} ${c.ip}"
    fun writeBandwidth(b: Bandwidth) = "${b.type}:${b.limit}"
    fun writeMline(type: String, port: Int, protocol: String, payloads: String) = "$type $port $protocol $payloads"

    /**
     * The value argument is ignored, because these flag attributes have no value.
     */
    fun writeIcelite(value: String) = "ice-lite"
    fun writeRtcpmux(value: String) = "rtcp-mux"
    fun writeRtcprsize(value: String) = "rtcp-rsize"
    fun writeEndofcandidates(value: String) = "end-of-candidates"
    fun writeBundleonly(value: String) = "bundle-only"

    fun writeIceufrag(value: String) = "ice-ufrag:$value"
    fun writeIcepwd(value: String) = "ice-pwd:$value"
    fun writeSetup(value: String) = "setup:$value"
    fun writeMid(value: String) = "mid:$value"
    fun writeMsid(value: String) = "msid:$value"
    fun writePtime(value: Int) = "ptime:$value"
    fun writeMaxptime(value: Int) = "maxptime:$value"
    fun writeIceoptions(value: String) = "ice-options:$value"
    fun writeXgoogleflag(value: String) = "x-google-flag:$value"
    fun writeFramerate(value: String) = "framerate:$value"
    fun writeLabel(value: String) = "label:$value"
    fun writeSctpport(value: Int) = "sctp-port:$value"
    fun writeMaxmessagesize(value: Int) = "max-message-size:$value"

    fun writeFingerprint(f: Fingerprint) = "fingerprint:${f.type} ${f.hash}"
    /**
     * When mids is empty, the line ends at the type with no trailing space.
     */
    fun writeGroups(g: Group) = if (g.mids.isEmpty()) "group:${g.type}" else "group:${g.type} ${g.mids}"
    /**
     * The space after the colon is part of the written text, and the token is added only when it
     * is non-empty.
     */
    fun writeMsidsemantic(m: MsidSemantic) =
        if (m.token.isEmpty()) "msid-semantic: ${m.semantic}" else "msid-semantic: ${m.semantic} ${m.token}"
    fun writeDirection(d: RtpHeaderDirection) = RtpHeaderDirection.value(d)

    /**
     * The encoding is added after a second slash only when it is non-null. For example, payload
     * 111, codec "opus", rate 48000 and encoding 2 give "rtpmap:111 opus/48000/2".
     */
    fun writeRtp(r: Rtp) = "rtpmap:${r.payload} ${r.codec}/${r.rate}" + (r.encoding?.let { "/$it" } ?: "")
    fun writeFmtp(f: Fmtp) = "fmtp:${f.payload} ${f.config}"
    fun writeRtcp(r: Rtcp) = "rtcp:${r.port} ${r.netType} IP${r.ipVer} ${r.address}"
    fun writeRtcpfb(fb: RtcpFb) = "rtcp-fb:${fb.payload} ${fb.type}" + (fb.subtype?.let { " $it" } ?: "")
    fun writeRtcpfbtrrint(t: RtcpFbTrrInt) = "rtcp-fb:${t.payload} trr-int ${t.value}"
    /**
     * The fixed order is id, then "/direction", then the encrypt URI, then the URI, then the
     * config. For example, value 1, direction "sendonly", uri U and no other parts give
     * "extmap:1/sendonly U".
     */
    fun writeExt(e: Ext) = "extmap:${e.value}" + (e.direction?.let { "/$it" } ?: "") +
        (e.encryptUri?.let { " $it" } ?: "") + " ${e.uri}" + (e.config?.let { " $it" } ?: "")
    fun writeCrypto(c: Crypto) = "crypto:${c.id} ${c.suite} ${c.config}" + (c.sessionConfig?.let { " $it" } ?: "")

    /**
     * After "typ", each optional attribute is added only when it is non-null, always in the order
     * raddr, rport, tcptype, generation, network-id, network-cost.
     */
    fun writeCandidates(c: IceCandidate): String {
        val text = StringBuilder(
            "candidate:${c.foundation} ${c.component} ${c.transport} ${c.priority} ${c.ip} ${c.port} typ ${IceCandidateType.value(c.type)}"
        )
        c.raddr?.let { text.append(" raddr $it") }
        c.rport?.let { text.append(" rport $it") }
        c.tcpType?.let { text.append(" tcptype ${TcpType.value(it)}") }
        c.generation?.let { text.append(" generation $it") }
        c.networkId?.let { text.append(" network-id $it") }
        c.networkCost?.let { text.append(" network-cost $it") }
        return text.toString()
    }

    /**
     * An empty value writes only the attribute. For example, id 1234, attribute "cname" and value
     * "abc" give "ssrc:1234 cname:abc", while an empty value gives "ssrc:1234 cname".
     */
    fun writeSsrcs(s: Ssrc) = "ssrc:${s.id} ${s.attribute}" + (if (s.value.isEmpty()) "" else ":${s.value}")
    fun writeSsrcgroups(g: SsrcGroup) = "ssrc-group:${g.semantics} ${g.ssrcs}"
    fun writeSctpmap(s: Sctpmap) = "sctpmap:${s.sctpmanNumber} ${s.app} ${s.maxMessageSize}"
    fun writeRids(r: Rid) = "rid:${r.id} ${r.direction}" + (r.params?.let { " $it" } ?: "")
    fun writeImageattrs(i: Imageattrs) = "imageattr:${i.pt} ${i.dir1} ${i.attrs1} ${i.dir2} ${i.attrs2}"
    /**
     * The second direction and its list are written together, and only when dir2 is non-null.
     */
    fun writeSimulcast(s: Simulcast) = "simulcast:${s.dir1} ${s.list1}" + (s.dir2?.let { " $it ${s.list2}" } ?: "")
    /**
     * Like msid-semantic, this line keeps a space after the colon.
     */
    fun writeSourcefilter(f: SourceFilter) =
        "source-filter: ${f.filterMode} ${f.netType} ${f.addressTypes} ${f.destAddress} ${f.srcList}"
}
