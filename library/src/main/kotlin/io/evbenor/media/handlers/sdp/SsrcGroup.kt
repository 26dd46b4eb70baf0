/*
 * Holds one ssrc group: its semantics tag and a space-separated string of ssrcs.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class SsrcGroup(
    @JsonNames("semantics")
    val semantics: String,
    @JsonNames("ssrcs")
    val ssrcs: String,
)
