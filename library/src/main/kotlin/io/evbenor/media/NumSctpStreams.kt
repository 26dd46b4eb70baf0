/*
 * Serializable pair of integers; JSON decoding can accept keys OS and MIS besides os and mis.
 */
package io.evbenor.media

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class NumSctpStreams(
    @JsonNames("OS") val os: Int,
    @JsonNames("MIS") val mis: Int,
)
