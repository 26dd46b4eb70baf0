/*
 * Holds the attributes of one media section of a session description as mutable, nullable
 * properties that kotlinx.serialization can decode from JSON and encode back to JSON. There is no
 * behaviour here, only data. Callers fill or read the properties directly, and nested values such
 * as Rtp, Fmtp or Ssrc entries use their own serializable types. Because every property is a var,
 * one instance can be decoded, edited in place and encoded again.
 */
package io.evbenor.media.handlers.sdp

import io.evbenor.media.IceCandidate
import io.evbenor.media.Invalid
import io.evbenor.media.utils.RtpHeaderDirection
import io.evbenor.media.utils.RtpHeaderDirectionSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class MediaObject(
    @JsonNames("candiates")
    var candidates: MutableList<IceCandidate>? = mutableListOf(),
    @JsonNames("iceUfrag")
    var iceUfrag: String? = null,
    @JsonNames("icePwd")
    var icePwd: String? = null,
    @JsonNames("endOfCandiates")
    var endOfCandidates: String? = null,
    @JsonNames("iceOptions")
    var iceOptions: String? = null,
    @JsonNames("setup")
    var setup: String? = null,
    @JsonNames("mid")
    var mid: String? = null,
    @JsonNames("port")
    var port: Int? = null,
    @JsonNames("direction")
    @Serializable(with = RtpHeaderDirectionSerializer::class)
    var direction: RtpHeaderDirection? = null,
    @JsonNames("rtp")
    var rtp: MutableList<Rtp>? = mutableListOf(),
    @JsonNames("fmtp")
    var fmtp: MutableList<Fmtp>? = mutableListOf(),
    @JsonNames("type")
    var type: String? = null,
    @JsonNames("protocol")
    var protocol: String? = null,
    @JsonNames("payloads")
    var payloads: String? = null,
    @JsonNames("connection")
    var connection: Connection? = null,
    @JsonNames("rtcp")
    var rtcp: Rtcp? = null,
    @JsonNames("ext")
    var ext: MutableList<Ext>? = mutableListOf(),
    @JsonNames("msid")
    var msid: String? = null,
    @JsonNames("rtcpMux")
    var rtcpMux: String? = null,
    @JsonNames("rtcpFb")
    var rtcpFb: MutableList<RtcpFb>? = mutableListOf(),
    @JsonNames("ssrcs")
    var ssrcs: MutableList<Ssrc>? = mutableListOf(),
    @JsonNames("ssrcGroups")
    var ssrcGroups: MutableList<SsrcGroup>? = mutableListOf(),
    @JsonNames("simulcast")
    var simulcast: Simulcast? = null,
    @JsonNames("simulcast_03")
    var simulcast_03: Simulcast_03? = null,
    @JsonNames("rids")
    var rids: MutableList<Rid>? = mutableListOf(),
    @JsonNames("extmapAllowMixed")
    var extmapAllowMixed: Boolean? = false,
    @JsonNames("rtcpRsize")
    var rtcpRsize: String? = null,
    @JsonNames("sctpPort")
    var sctpPort: Int? = null,
    @JsonNames("maxMessageSize")
    var maxMessageSize: Int? = null,
    @JsonNames("sctpmap")
    var sctpmap: Sctpmap? = null,
    @JsonNames("xGoogleFlag")
    var xGoogleFlag: String? = null,
    @JsonNames("fingerprint")
    var fingerprint: Fingerprint? = null,
    @JsonNames("rtcpFbTrrInt")
    var rtcpFbTrrInt: MutableList<RtcpFbTrrInt>? = mutableListOf(),
    @JsonNames("crypto")
    var crypto: MutableList<Crypto>? = mutableListOf(),
    @JsonNames("invalid")
    var invalid: MutableList<Invalid>? = mutableListOf(),
    @JsonNames("ptime")
    var ptime: Int? = null,
    @JsonNames("maxptime")
    var maxptime: Int? = null,
    @JsonNames("label")
    var label: String? = null,
    @JsonNames("bandwidth")
    var bandwidth: MutableList<Bandwidth>? = mutableListOf(),
    @JsonNames("framerate")
    var framerate: String? = null,
    @JsonNames("bundleOnly")
    var bundleOnly: String? = null,
    @JsonNames("imageattrs")
    var imageattrs: MutableList<Imageattrs>? = mutableListOf(),
    @JsonNames("sourceFilter")
    var sourceFilter: SourceFilter? = null,
    @JsonNames("description")
    var description: String? = null,
)
