/*
 * Decodes an id, optional attribute and value; a missing id becomes 0 and a missing attribute
 * null, but value is required.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Ssrc(
    @JsonNames("id")
    val id: Long = 0L,

    @JsonNames("attribute")
    val attribute: String? = null,

    @JsonNames("value")
    val value: String,
)
