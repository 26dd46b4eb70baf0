/*
 * Describes one RTP header extension as a serializable record whose fields are all nullable and
 * default to null.
 */
package io.evbenor.media.utils

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding also accepts the JSON key "encrypt" for the mutable encrypted flag.
 */
@Serializable
class RtpHeaderExtensionParameters(
    @JsonNames("uri")
    val uri: String? = null,

    @JsonNames("id")
    val id: Int? = null,

    @JsonNames("encrypt")
    var encrypted: Boolean? = null,

    @JsonNames("parameters")
    val parameters: String? = null
)
