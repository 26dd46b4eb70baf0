/*
 * Enumerates audio, video and data media kinds, which are serialized as their lowercase names
 * through RTCRtpMediaTypeSerializer, with two mirrored maps for lookup.
 */
package io.evbenor.media.utils

import kotlinx.serialization.Serializable

@Serializable(with = RTCRtpMediaTypeSerializer::class)
enum class RTCRtpMediaType {
    RTCRtpMediaTypeAudio, RTCRtpMediaTypeVideo, RTCRtpMediaTypeData;

    companion object {
        private val types = mapOf(
            "audio" to RTCRtpMediaTypeAudio,
            "video" to RTCRtpMediaTypeVideo,
            "data" to RTCRtpMediaTypeData,
        )

        val values = mapOf(
            RTCRtpMediaTypeAudio to "audio",
            RTCRtpMediaTypeVideo to "video",
            RTCRtpMediaTypeData to "data",
        )

        /**
         * Input is lowercased first, so "Video" maps to RTCRtpMediaTypeVideo; unknown names throw.
         */
        fun fromString(i: String) = requireNotNull(types[i.lowercase()])
        fun value(r: RTCRtpMediaType?) = requireNotNull(values[r])
    }
}
