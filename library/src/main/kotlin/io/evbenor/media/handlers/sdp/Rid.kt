/*
 * Serializable record of an SDP Rid entry with required id and direction; params may be omitted
 * and then decodes as null.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Rid(
  @JsonNames("id") val id: String,
  @JsonNames("direction") val direction: String,
  @JsonNames("params") val params: String? = null
)
