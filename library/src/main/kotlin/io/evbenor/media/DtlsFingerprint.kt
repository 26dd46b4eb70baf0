/*
 * Serializable DTLS certificate fingerprint, pairing a hash algorithm name with its value.
 */
package io.evbenor.media

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class DtlsFingerprint(
    @JsonNames("algorithm")
    val algorithm: String,
    @JsonNames("value")
    val value: String
)
