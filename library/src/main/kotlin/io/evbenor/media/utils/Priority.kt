/*
 * Converts priority levels to and from hyphenated lowercase names using two mirrored maps.
 */
package io.evbenor.media.utils

enum class Priority {
    VeryLow, Low, Medium, High;

    companion object {
        private val types = mapOf(
            "very-low" to VeryLow,
            "low" to Low,
            "medium" to Medium,
            "high" to High,
        )

        val values = mapOf(
            VeryLow to "very-low",
            Low to "low",
            Medium to "medium",
            High to "high",
        )

        /**
         * Case-sensitive: "Low" or an unknown name throws IllegalArgumentException.
         */
        fun fromString(i: String) = requireNotNull(types[i])
        /**
         * Null finds no entry and throws.
         */
        fun value(p: Priority?) = requireNotNull(values[p])
    }
}
