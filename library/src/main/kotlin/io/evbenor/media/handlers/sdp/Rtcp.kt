/*
 * Serializable record of an SDP Rtcp entry whose port, netType, ipVer and address must all be
 * present when decoding.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Rtcp(
  @JsonNames("port") val port: Int,
  @JsonNames("netType") val netType: String,
  @JsonNames("ipVer") val ipVer: Int,
  @JsonNames("address") val address: String
)
