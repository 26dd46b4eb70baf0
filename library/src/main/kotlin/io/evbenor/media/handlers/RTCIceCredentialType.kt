/*
 * Converts ICE credential types to and from their lowercase names, and throws on a name it does
 * not know.
 */
package io.evbenor.media.handlers

enum class RTCIceCredentialType {
  oauth, password;

  companion object {
    private val types = mapOf(
      "oauth" to oauth,
      "password" to password,
    )

    val values = mapOf(
      oauth to "oauth",
      password to "password",
    )

    /**
     * Any string other than the two exact names, such as "Password", throws
     * IllegalArgumentException.
     */
    fun get(i: String) = requireNotNull(types[i])

    /**
     * A null r is not a key in values, so value(null) throws IllegalArgumentException.
     */
    fun value(r: RTCIceCredentialType?) = requireNotNull(values[r])
  }
}
