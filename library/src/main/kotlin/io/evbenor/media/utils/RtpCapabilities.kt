/*
 * Holds a set of RTP capabilities (codecs, header extensions, FEC mechanisms) as a serializable
 * value, with a helper that derives a modified copy.
 */
package io.evbenor.media.utils

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * RTP capabilities.
 */
@Serializable
class RtpCapabilities(
  @JsonNames("codecs")
  val codecs: MutableList<LocalRtpCodecParameters>? = mutableListOf(),
  @JsonNames("headerExtentions")
  val headerExtensions: MutableList<RtpHeaderExtension> = mutableListOf(),
  @JsonNames("fecMechanisms")
  val fecMechanisms: List<String> = emptyList()
) {

  companion object {
    /**
     * Each non-null argument replaces its field, copied into a new list; a null argument keeps the
     * old object's list itself, so both objects then share it.
     */
    fun copy(
      old: RtpCapabilities,
      codecs: List<LocalRtpCodecParameters>?,
      headerExtensions: List<RtpHeaderExtension>?,
      fecMechanisms: List<String>?
    ): RtpCapabilities {
      return RtpCapabilities(
        codecs = codecs?.toMutableList() ?: old.codecs,
        headerExtensions = headerExtensions?.toMutableList() ?: old.headerExtensions,
        fecMechanisms = fecMechanisms ?: old.fecMechanisms,
      )
    }
  }

}
