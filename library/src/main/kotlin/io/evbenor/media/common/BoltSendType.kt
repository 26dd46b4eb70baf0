/*
 * Defines the three Bolt send types and parses them from text regardless of letter case.
 */
package io.evbenor.media.common

/**
 * Send type of a [Bolt] message
 */
enum class BoltSendType {
    REQUEST, RESPONSE, NOTIFY;

    override fun toString(): String {
        return super.toString().uppercase()
    }

    companion object {
        fun fromString(value: String): BoltSendType {
            // Any other name makes valueOf throw IllegalArgumentException.
            return BoltSendType.valueOf(value.uppercase())
        }
    }
}
