/*
 * Pairs an integer payload with a config string; only config is reassignable.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Fmtp constructor(
    @JsonNames("paylaod")
    val payload: Int,
    @JsonNames("config")
    var config: String
) {
}
