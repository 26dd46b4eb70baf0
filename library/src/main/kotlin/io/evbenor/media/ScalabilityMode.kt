package io.evbenor.media

import io.evbenor.webrtc.CommonRtpEncodingParameters

// ScalabilityMode represents a mode of scalability.
class ScalabilityMode {
  val spatialLayers: Int
  val temporalLayers: Int

  constructor(spatialLayers: Int, temporalLayers: Int) {
    this.spatialLayers = spatialLayers
    this.temporalLayers = temporalLayers
  }

  companion object {
    val scalabilityModeRegex = """^[LS]([1-9]\d{0,1})T([1-9]\d{0,1})""".toRegex()

    // Spatial layers come from the number of encodings, temporal layers from the first encoding.
    fun parse(encodings: List<CommonRtpEncodingParameters>): ScalabilityMode {
      // An empty encoding list yields one spatial and one temporal layer.
      if (encodings.size > 0) {
        // A missing count means one temporal layer, e.g. three encodings with numTemporalLayers 2
        // give 3 spatial, 2 temporal.
        var temporalLayers: Int = if (encodings[0].numTemporalLayers != null) encodings[0].numTemporalLayers!! else 1
         return ScalabilityMode(encodings.size, temporalLayers)
      }
      return ScalabilityMode(1, 1)
    }
  }
}
