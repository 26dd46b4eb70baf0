/*
 * Writes a direction as a plain string through the lookups in RtpHeaderDirection and reads it
 * back, so JSON holds e.g. "sendonly" rather than "SendOnly".
 */
package io.evbenor.media.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object RtpHeaderDirectionSerializer : KSerializer<RtpHeaderDirection> {
  /**
   * Reusing the String descriptor presents the value to formats as a primitive string.
   */
  override val descriptor: SerialDescriptor = String.serializer().descriptor

  override fun serialize(output: Encoder, obj: RtpHeaderDirection) {
    val value = RtpHeaderDirection.value(obj)
    output.encodeString(value)
  }

  /**
   * An unknown string throws from fromString and fails the whole decode.
   */
  override fun deserialize(input: Decoder): RtpHeaderDirection {
    return RtpHeaderDirection.fromString(input.decodeString())
  }
}
