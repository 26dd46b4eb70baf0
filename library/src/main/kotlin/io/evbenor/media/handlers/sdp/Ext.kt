/*
 * Models one extension entry that kotlinx.serialization can encode to and decode from JSON, with
 * every field optional.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every property defaults to null, so decoding an empty JSON object {} yields an Ext with all five
 * fields null. No field depends on another being present.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
class Ext(
    @JsonNames("value")
    val value: Int? = null,
    @JsonNames("direction")
    val direction: String? = null,
    @JsonNames("uri")
    val uri: String? = null,
    @JsonNames("config")
    val config: String? = null,
    // Serialized as "encryptUri"; "encrypt-uri" is also accepted when decoding JSON.
    @JsonNames("encrypt-uri")
    val encryptUri: String? = null,
)
