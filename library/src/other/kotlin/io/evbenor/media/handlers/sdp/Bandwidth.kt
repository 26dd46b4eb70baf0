/*
 * Serializable bandwidth entry holding a type string and an integer limit, both required when
 * decoding.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Bandwidth(
    @JsonNames("type")
    val type: String,
    @JsonNames("limit")
    val limit: Int
)
