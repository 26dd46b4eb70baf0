package io.evbenor.media.common

import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack

/**
 * Producer settings as given by the caller; every field except stream may be null.
 */
class MediaProducerOptions(

    /**
     * Track to be used.
     */
    val track: MediaStreamTrack?,

    val stream: MediaStream,


    /**
     * Encodings to use.
     */
    val encodings: List<CommonRtpEncodingParameters>?,

    /**
     * Codec specific settings.
     */
    val codecOptions: List<MediaCodecOptions>?,

    /**
     * Whether to stop track when the Producer is closed.
     */
    val stopTracks: Boolean?,

    /**
     * Disable sending track based on pause status.
     */
    val disableTrackOnPause: Boolean?,

    
    /**
     * Send zero rtp packets based on pause status.
     */
    val zeroRtpOnPause: Boolean?,

    /**
     * Custom application data.
     */
    val appData: Map<String, Any>?

)
