/*
 * Maps each ICE transport policy to its lowercase string name and back, with lookups that throw
 * IllegalArgumentException on unmatched input.
 */
package io.evbenor.media.handlers

enum class RTCIceTransportPolicy {
    all,
    relay;

    companion object {
        val values = mapOf(
            all to "all",
            relay to "relay"
        )

        private val types = mapOf(
            "all" to all,
            "relay" to relay
        )

        /**
         * Case-sensitive lookup: any string other than "all" or "relay" throws
         * IllegalArgumentException.
         */
        fun get(i: String) : RTCIceTransportPolicy = requireNotNull(types[i])

        /**
         * A null policy matches no key in values, so requireNotNull throws
         * IllegalArgumentException instead of returning a string.
         */
        fun value(r: RTCIceTransportPolicy?): String {
            return requireNotNull(values[r])
        }
    }
}
