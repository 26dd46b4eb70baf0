/*
 * Maps session description type names to SessionDescriptionType values through a fixed lookup
 * table.
 */
package io.evbenor.media.utils

import io.evbenor.webrtc.SessionDescriptionType

class SessionDescriptionUtils {
    companion object {
        private val types = mapOf(
            "offer" to SessionDescriptionType.Offer,
            "answer" to SessionDescriptionType.Answer,
            "pranswer" to SessionDescriptionType.Pranswer,
            "rollback" to SessionDescriptionType.Rollback
        )

        /**
         * Matching is exact and case-sensitive, so "Offer" or an unknown name makes requireNotNull
         * throw IllegalArgumentException.
         */
        fun fromString(name: String): SessionDescriptionType = requireNotNull(types[name])
    }
}
