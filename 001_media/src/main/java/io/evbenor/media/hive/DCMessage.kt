package io.evbenor.media.hive

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Payload values are JSON primitives only, so nested objects or arrays cannot be carried.
 */
@Serializable
class DCMessage(
    val type: String,
    val payload: Map<String, JsonPrimitive>
)
