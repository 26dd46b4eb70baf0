/*
 * Three send kinds, parsed from strings without regard to case.
 */
package io.evbenor.media.hive

enum class BoltSendType {
  REQUEST,
  RESPONSE,
  NOTIFY;

  override fun toString(): String {
    return super.toString().uppercase()
  }

  companion object {
    /**
     * Uppercases input before valueOf, so "notify" maps to NOTIFY; unknown names throw
     * IllegalArgumentException.
     */
    fun fromString(value: String): BoltSendType {
      return BoltSendType.valueOf(value.uppercase())
    }
  }
}
