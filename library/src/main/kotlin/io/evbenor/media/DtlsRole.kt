/*
 * DTLS roles, converted to and from their lowercase names through two lookup maps.
 */
package io.evbenor.media

enum class DtlsRole(
) {
    auto,
    client,
    server;

    companion object {
        private val types = mapOf<String, DtlsRole>(
            "auto" to auto,
            "client" to client,
            "server" to server
        )

        val values = mapOf<DtlsRole, String>(
            auto to "auto",
            client to "client",
            server to "server"
        )

        /**
         * Matching is case-sensitive; any other string throws IllegalArgumentException.
         */
        fun fromString(i:String): DtlsRole {
            return requireNotNull(types[i])
        }
        
        /**
         * A null role finds no entry and throws likewise.
         */
        fun value(d: DtlsRole?): String {
            return requireNotNull(values[d])
        }
    }
}
