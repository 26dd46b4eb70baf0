/*
 * Describes one SCTP stream as a kotlinx-serializable data class; streamId is required and every
 * other setting may be absent.
 */
package io.evbenor.media

import io.evbenor.media.utils.Priority
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Absent JSON keys decode to their null defaults; only ordered can be reassigned after
 * construction.
 */
@Serializable
data class SctpStreamParameters(
    @JsonNames("streamId") val streamId: Int,
    @JsonNames("ordered") var ordered: Boolean? = null,
    @JsonNames("maxPacketLifeTime") val maxPacketLifeTime: Int? = null,
    @JsonNames("maxRetransmits") val maxRetransmits: Int? = null,
    @JsonNames("priority") val priority: Priority? = null,
    @JsonNames("label") val label: String? = null,
    @JsonNames("protocol") val protocol: String? = null,
)
