/*
 * Writes RTCRtpMediaType as a plain string and reads it back through the enum's lookup helpers.
 */
package io.evbenor.media.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object RTCRtpMediaTypeSerializer : KSerializer<RTCRtpMediaType> {
    /**
     * Reusing the String descriptor marks the value as a primitive string.
     */
    override val descriptor: SerialDescriptor = String.serializer().descriptor

    override fun serialize(output: Encoder, obj: RTCRtpMediaType) {
        output.encodeString(RTCRtpMediaType.value(obj))
    }

    override fun deserialize(input: Decoder): RTCRtpMediaType {
        // Unknown names throw from fromString.
        return RTCRtpMediaType.fromString(input.decodeString())
    }

}
