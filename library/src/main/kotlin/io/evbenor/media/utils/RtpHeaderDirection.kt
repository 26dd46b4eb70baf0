/*
 * Lists the four RTP header directions and maps each to and from its lowercase wire string, which
 * the attached serializer uses for encoding and decoding.
 */
package io.evbenor.media.utils

import kotlinx.serialization.Serializable

@Serializable(with = RtpHeaderDirectionSerializer::class)
enum class RtpHeaderDirection {
  /**
   * SEND_RECV
   */
  SendRecv,

  /**
   * SEND_ONLY
   */
  SendOnly,

  /**
   * RECV_ONLY
   */
  RecvOnly,

  /**
   * INACTIVE
   */
  Inactive;

  companion object {
    private val types = mapOf(
      "sendrecv" to SendRecv,
      "sendonly" to SendOnly,
      "recvonly" to RecvOnly,
      "inactive" to Inactive
    )

    val values = mapOf(
      SendRecv to "sendrecv",
      SendOnly to "sendonly",
      RecvOnly to "recvonly",
      Inactive to "inactive"
    )

    /**
     * Lookup is exact and case-sensitive: any other string, such as "SendRecv", makes
     * requireNotNull throw IllegalArgumentException.
     */
    fun fromString(i: String): RtpHeaderDirection = requireNotNull(types[i])

    /**
     * A null argument matches no key and throws as well.
     */
    fun value(r: RtpHeaderDirection?): String = requireNotNull(values[r])
  }
}
