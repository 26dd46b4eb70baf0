/*
 * Immutable pair of type and hash strings, serializable with kotlinx.serialization.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Fingerprint constructor(
    @JsonNames("type")
    val type: String,
    @JsonNames("hash")
    val hash: String
) {
}
