/*
 * Reads and rewrites the ssrc lines and ssrc groups of a parsed media object. One path derives one
 * send encoding per primary ssrc, using FID groups to fold RTX ssrcs into their primary. Another
 * merges caller encoding settings onto an existing encoding. The last path replaces the object's
 * ssrc data with a SIM group and consecutive per-stream FID pairs.
 */
package io.evbenor.media.handlers.sdp

import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.RtpEncodingParameters

class UnifiedPlanUtils {
  companion object {
    fun getRtpEncodings(offerMediaObject: MediaObject): List<CommonRtpEncodingParameters> {
      // This is a LinkedHashSet, so leftover ssrcs become encodings in the order their first
      // a=ssrc line appears. The cname and msid lines of one ssrc collapse to a single entry.
      val ssrcs: MutableSet<Long> = mutableSetOf()

      for (line in offerMediaObject.ssrcs ?: emptyList()) {
        val ssrc = line.id.toLong()
        ssrcs.add(ssrc)
      }

      if (ssrcs.size == 0) {
        throw Exception("No a=ssrc lines found")
      }

      val ssrcToRtxSsrc: MutableMap<Long?, Long?> = mutableMapOf()

      for (line in offerMediaObject.ssrcGroups ?: emptyList()) {
        if (line.semantics == "FID") {
          var ssrc: Long? = null
          var rtxSsrc: Long? = null

          val tokens = line.ssrcs.split(" ")

          if (tokens.isNotEmpty()) {
            ssrc = tokens[0].toLong()
          }

          if (tokens.count() > 1) {
            rtxSsrc = tokens[1].toLong()
          }

          // Only groups whose primary ssrc was listed count. Removing both ids keeps the RTX ssrc
          // from becoming its own encoding. For example, lines for 1111 and 2222 with FID "1111
          // 2222" leave the single entry 1111→2222.
          if (ssrcs.contains(ssrc)) {
            ssrcs.remove(ssrc)
            ssrcs.remove(rtxSsrc)
            ssrcToRtxSsrc[ssrc] = rtxSsrc
          }
        }
      }

      for (ssrc in ssrcs) {
        ssrcToRtxSsrc[ssrc] = null
      }

      val encodings: MutableList<CommonRtpEncodingParameters> = mutableListOf()
      // Only the primary ssrc goes on the encoding; the RTX value held in the map is not used
      // here.
      for ((key, _) in ssrcToRtxSsrc) {
        val encoding = CommonRtpEncodingParameters()
        encoding.ssrc = key
        encodings.add(encoding)
      }

      return encodings
    }

    /** Sets on the encoding each value that params sets; its rid, ssrc and active flag stay. */
    fun setEncodingParameters(encoding: RtpEncodingParameters, params: RtpEncodingParameters) {
      params.maxBitrateBps?.let { encoding.maxBitrateBps = it }
      params.maxFramerate?.let { encoding.maxFramerate = it }
      params.numTemporalLayers?.let { encoding.numTemporalLayers = it }
      params.scaleResolutionDownBy?.let { encoding.scaleResolutionDownBy = it }
      // Unlike the four fields above, these two are copied with no null check.
      encoding.bitratePriority = params.bitratePriority
      encoding.networkPriority = params.networkPriority
    }

    fun addLegacySimulcast(offerMediaObject: MediaObject, numStreams: Int) {
      if (numStreams <= 1) {
        throw Exception("numStreams must be greater than 1")
      }

      val ssrcMsidLine =
          (offerMediaObject.ssrcs ?: emptyList()).firstOrNull { it.attribute == "msid" }
      if (ssrcMsidLine == null) {
        throw Exception("ssrc line with msid information not found")
      }

      val list = ssrcMsidLine.value.split(" ")

      var streamId: String? = ""
      var trackId: String? = ""

      if (list.isNotEmpty()) {
        streamId = list[0]
      }

      if (list.count() > 1) {
        trackId = list[1]
      }

      val firstSsrc = ssrcMsidLine.id

      // The RTX ssrc is the second entry of the group whose first entry is firstSsrc.
      var firstRtxSsrc: Long? = null
      for (group in offerMediaObject.ssrcGroups ?: emptyList()) {
        val tokens = group.ssrcs.split(" ")
        val parseLong = tokens[0].toLong()
        if (parseLong == firstSsrc) {
          firstRtxSsrc = tokens[1].toLong()
          break
        }
      }

      val ssrcCnameLine = offerMediaObject.ssrcs?.firstOrNull { it.attribute == "cname" }
      if (ssrcCnameLine == null) {
        throw Exception("ssrc line with cname information not found")
      }

      val cname: String = ssrcCnameLine.value

      val ssrcs: MutableList<Long> = mutableListOf()
      val rtxSsrcs: MutableList<Long> = mutableListOf()

      for (i in 0 until numStreams) {
        // Ids are consecutive: with numStreams 3, firstSsrc 1000 and firstRtxSsrc 2000, the ssrcs
        // are 1000–1002 and the RTX ssrcs 2000–2002.
        ssrcs.add(requireNotNull(firstSsrc) + i)
        rtxSsrcs.add(requireNotNull(firstRtxSsrc) + i)
      }

      // Existing ssrc lines and groups are discarded here, so cname, streamId and trackId must be
      // read before this point.
      offerMediaObject.ssrcGroups = mutableListOf()
      offerMediaObject.ssrcs = mutableListOf()

      offerMediaObject.ssrcGroups!!.add(
          SsrcGroup(semantics = "SIM", ssrcs = ssrcs.joinToString(" ")))

      // Each media ssrc gets a cname and an msid line reusing the first ssrc's values. All media
      // lines come before the RTX lines.
      for (i in ssrcs.indices) {
        val ssrc = ssrcs[i]
        requireNotNull(offerMediaObject.ssrcs).add(Ssrc(id = ssrc, attribute = "cname", value = cname))
        requireNotNull(offerMediaObject.ssrcs).add(
            Ssrc(id = ssrc, attribute = "msid", value = "$streamId $trackId"))
      }

      for (i in rtxSsrcs.indices) {
        val ssrc = ssrcs[i]
        val rtxSsrc = rtxSsrcs[i]
        requireNotNull(offerMediaObject.ssrcs).add(
            Ssrc(id = rtxSsrc, attribute = "cname", value = cname))
        requireNotNull(offerMediaObject.ssrcs).add(
            Ssrc(id = rtxSsrc, attribute = "msid", value = "$streamId $trackId"))

        // Pairs by index, giving FID "1000 2000", "1001 2001" and so on after the single SIM
        // group.
        requireNotNull(offerMediaObject.ssrcGroups).add(
            SsrcGroup(semantics = "FID", ssrcs = "$ssrc $rtxSsrc"),
        )
      }
    }
  }
}
