/*
 * Carries optional Opus and video bitrate settings and flattens the ones that are set into a
 * name-to-value map.
 */
package io.evbenor.media

class ProducerCodecOptions(
    val opusStereo: Int?,
    val opusFec: Int?,
    val opusDtx: Int?,
    val opusMaxPlaybackRate: Int?,
    val opusMaxAverageBitrate: Int?,
    val opusPtime: Int?,
    val videoGoogleStartBitrate: Int?,
    val videoGoogleMaxBitrate: Int?,
    val videoGoogleMinBitrate: Int?,
) {
    /**
     * Adds an entry only for each non-null field, keyed by the property's name, so all-null fields
     * give an empty map. For example, with only opusStereo = 1 set, the result is {opusStereo=1}.
     * Each call builds a new map.
     */
    fun toMap(): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        if (opusStereo != null) map["opusStereo"] = opusStereo
        if (opusFec != null) map["opusFec"] = opusFec
        if (opusDtx != null) map["opusDtx"] = opusDtx
        if (opusMaxPlaybackRate != null) map["opusMaxPlaybackRate"] = opusMaxPlaybackRate
        if (opusMaxAverageBitrate != null) map["opusMaxAverageBitrate"] = opusMaxAverageBitrate
        if (opusPtime != null) map["opusPtime"] = opusPtime
        if (videoGoogleStartBitrate != null) map["videoGoogleStartBitrate"] = videoGoogleStartBitrate
        if (videoGoogleMaxBitrate != null) map["videoGoogleMaxBitrate"] = videoGoogleMaxBitrate
        if (videoGoogleMinBitrate != null) map["videoGoogleMinBitrate"] = videoGoogleMinBitrate
        return map
    }
}
