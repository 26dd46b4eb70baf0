package io.evbenor.media.common

import kotlinx.serialization.Serializable

/**
 * Bolt is a representation of a message
 *
 * @property id the ID of the message being exchanged
 * @property type the send type of the message, one of the three [BoltSendType] values
 * @property version the version of the bolt
 * @property timestamp optional timestamp of the message
 */
@Serializable
data class Bolt(
    val id: String,
    val type: BoltSendType,
    val version: Double = VERSION,
    val timestamp: Long? = null,
) {
    /**
     * Missing fields decode to these defaults (version gets VERSION, timestamp null); default Json
     * settings also leave them out when encoding.
     */
    companion object {
        // default bolt version
        const val VERSION: Double = 1.0
    }
}
