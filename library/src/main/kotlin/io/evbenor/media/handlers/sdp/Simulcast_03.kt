/*
 * Wraps one required string, so decoding fails without a value key.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Simulcast_03(
  @JsonNames("value")
  val value: String
)
