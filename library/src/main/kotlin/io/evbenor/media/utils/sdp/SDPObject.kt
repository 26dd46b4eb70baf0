package io.evbenor.media.utils.sdp

import kotlinx.serialization.Serializable

/**
 * Decoding requires reg, format and fields; name and push may be absent.
 */
@Serializable
data class SDPObject(
    val name: String? = null, // Optional name
    val reg: String, // Regex string for the field
    val format: String, // Format for the field
    val fields: List<Field>, // Fields to extract
    val push: String? = null, // Optional field to push to an array
)
