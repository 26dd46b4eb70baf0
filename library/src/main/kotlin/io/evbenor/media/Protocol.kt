/*
 * Converts transport protocols to and from their lowercase string names.
 */
package io.evbenor.media

enum class Protocol {
  udp,
  tcp;

  companion object{
    private val types = mapOf(
      "tcp" to tcp,
      "udp" to udp
    )

    val values = mapOf(
      tcp to "tcp",
      udp to "udp"
    )

    fun fromString(i: String): Protocol {
      return requireNotNull(types[i])
    }

    /**
     * A null or unmapped protocol has no entry, so requireNotNull throws IllegalArgumentException.
     */
    fun value(p: Protocol?): String {
      return requireNotNull(values[p])
    }
  }
}
