package io.evbenor.media.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * A message on a data channel. The payload is JSON, so values may be objects and arrays. A
 * request or response carries its [Bolt] in the payload under "_bolt".
 */
@Serializable
data class DCMessage(
    val type: String,
    val payload: Map<String, JsonElement>
) {
    val bolt: Bolt?
        get() = (payload["_bolt"] as? JsonObject)?.let { boltJson.decodeFromJsonElement<Bolt>(it) }

    companion object {
        private val boltJson = Json { ignoreUnknownKeys = true }
        private val idCharacters = ('a'..'z') + ('A'..'Z') + ('0'..'9')

        /** A random id of letters and digits, as bolts carry. */
        fun generateId(length: Int = 16): String = (1..length).map { idCharacters.random() }.joinToString("")
    }
}
