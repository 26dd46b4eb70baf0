/*
 * Serializable record of an SDP RtcpFb entry with required payload number and type; subtype may be
 * omitted and then decodes as null.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class RtcpFb(
  @JsonNames("payload") val payload: Int,
  @JsonNames("type") val type: String,
  @JsonNames("subtype") val subtype: String? = null
)
