/*
 * Models one crypto entry that kotlinx.serialization can encode to and decode from JSON.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@OptIn(ExperimentalSerializationApi::class)
@Serializable
class Crypto(
    @JsonNames("id")
    val id: Int,
    @JsonNames("suite")
    val suite: String,
    @JsonNames("config")
    val config: String,
    @JsonNames("sessionConfig")
    var sessionConfig: String? = null,
)
