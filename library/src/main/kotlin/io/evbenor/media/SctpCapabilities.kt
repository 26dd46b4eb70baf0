/*
 * Serializable holder of the SCTP stream counts, stored under the JSON key numStreams.
 */
package io.evbenor.media

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class SctpCapabilities {
  @JsonNames("numStreams")
  val numStreams: NumSctpStreams

  constructor(numStreams: NumSctpStreams) {
    this.numStreams = numStreams
  }
}
