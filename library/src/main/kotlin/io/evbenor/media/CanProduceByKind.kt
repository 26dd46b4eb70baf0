/*
 * Holds per-kind produce permissions for audio and video.
 */
package io.evbenor.media

import io.evbenor.media.utils.RTCRtpMediaType

class CanProduceByKind(
    var audio: Boolean, var video: Boolean, var tmp: Map<String, Boolean> = emptyMap()
) {
    fun canIt(kind: RTCRtpMediaType): Boolean {
        // Every kind other than audio is answered by the video flag.
        return if (kind == RTCRtpMediaType.RTCRtpMediaTypeAudio) audio else video
    }
}
