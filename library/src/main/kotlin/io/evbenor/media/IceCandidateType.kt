package io.evbenor.media

enum class IceCandidateType {
    host, // Address of a local network interface
    srflx, // Another IP address, and port, which is from the interface associated with the preceding host type IP address and port from the STUN server is server reflexive.
    prflx, // Peer reflexive which is dynamically learnt from the peer
    relay; // Originates from the TURN server using the resources of the TURN server

    companion object {
        private val types : Map<String, IceCandidateType> = mapOf(
            "host" to host,
            "srflx" to srflx,
            "prflx" to prflx,
            "relay" to relay,
        )
        val values : Map<IceCandidateType, String> = mapOf(
            host to "host",
            srflx to "srflx",
            prflx to "prflx",
            relay to "relay",
        )
        /**
         * Exact, case-sensitive lookup: "relay" gives relay, but "RELAY" or any unknown string
         * throws IllegalArgumentException.
         */
        fun fromString(i : String) : IceCandidateType {
            return requireNotNull(types[i])
        }
        /**
         * Every constant is in values, so only a null argument throws IllegalArgumentException.
         */
        fun value(i : IceCandidateType?) : String {
            return requireNotNull(values[i])
        }
    }
}
