/*
 * Serializable DTLS settings: a reassignable role plus fingerprints, which default to an empty
 * list when absent.
 */
package io.evbenor.media

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class DtlsParameters(
    @JsonNames("role")
    var role: DtlsRole,
    @JsonNames("fingerprints")
    val fingerprints: List<DtlsFingerprint> = listOf()
)
