/*
 * Converts the three TCP types to and from their lowercase names.
 */
package io.evbenor.media

enum class TcpType {
    active,
    passive,
    so;

    companion object {
        val values = mapOf(active to "active", passive to "passive", so to  "so")
        private val types = mapOf("active" to active, "passive" to passive, "so" to so)

        /**
         * Unknown or differently cased names throw IllegalArgumentException, as does a null type
         * in value.
         */
        fun fromString(i: String): TcpType = requireNotNull(types[i])
        fun value(t: TcpType?): String = requireNotNull(values[t])
    }
}
