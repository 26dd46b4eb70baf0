/*
 * Serializable holder for two required strings, a semantic and a token, with no defaults.
 */
package io.evbenor.media

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class MsidSemantic(
    @JsonNames("semantic") val semantic: String,
    @JsonNames("token") val token: String,
)
