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
    var candidates: List<IceCandidate>? = listOf(),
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
    var rtp: List<Rtp>? = mutableListOf(),
    @JsonNames("fmtp")
    var fmtp: List<Fmtp>? = mutableListOf(),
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
    var ext: List<Ext>? = mutableListOf(),
    @JsonNames("msid")
    var msid: String? = null,
    @JsonNames("rtcpMux")
    var rtcpMux: String? = null,
    @JsonNames("rtcpFb")
    var rtcpFb: List<RtcpFb>? = mutableListOf(),
    @JsonNames("ssrcs")
    var ssrcs: List<Ssrc>? = mutableListOf(),
    @JsonNames("ssrcGroups")
    var ssrcGroups: List<SsrcGroup>? = mutableListOf(),
    @JsonNames("simulcast")
    var simulcast: Simulcast? = null,
    @JsonNames("simulcast_03")
    var simulcast_03: Simulcast_03? = null,
    @JsonNames("rids")
    var rids: List<Rid>? = mutableListOf(),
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
    var rtcpFbTrrInt: List<RtcpFbTrrInt>? = listOf(),
    @JsonNames("crypto")
    var crypto: List<Crypto>? = listOf(),
    @JsonNames("invalid")
    var invalid: List<Invalid>? = listOf(),
    @JsonNames("ptime")
    var ptime: Int? = null,
    @JsonNames("maxptime")
    var maxptime: Int? = null,
    @JsonNames("label")
    var label: String? = null,
    @JsonNames("bandwidth")
    var bandwidth: List<Bandwidth>? = listOf(),
    @JsonNames("framerate")
    var framerate: String? = null,
    @JsonNames("bundleOnly")
    var bundleOnly: String? = null,
    @JsonNames("imageattrs")
    var imageattrs: List<Imageattrs>? = listOf(),
    @JsonNames("sourceFilter")
    var sourceFilter: SourceFilter? = null,
    @JsonNames("description")
    var description: String? = null,
)
