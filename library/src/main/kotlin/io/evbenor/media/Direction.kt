/*
 * Maps the two transport directions to and from their lowercase names; an unknown name or a null
 * direction fails requireNotNull.
 */
package io.evbenor.media

enum class Direction {
    send,
    recv;

    companion object {
        private val types = mapOf("send" to send, "recv" to recv)
        val values = mapOf(send to "send", recv to "recv")

        fun fromString(i: String) = requireNotNull(types[i])

        fun value(d: Direction?) = requireNotNull(values[d])
    }
}
