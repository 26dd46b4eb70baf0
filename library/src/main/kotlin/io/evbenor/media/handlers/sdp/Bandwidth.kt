/*
 * Serializable pair of a type string and an integer limit; neither has a default, so decoding
 * fails if either is missing.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@OptIn(ExperimentalSerializationApi::class)
@Serializable
class Bandwidth (
    @JsonNames("type") val type: String,
    @JsonNames("limit") val limit: Int
)
