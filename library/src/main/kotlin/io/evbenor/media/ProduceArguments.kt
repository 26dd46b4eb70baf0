/*
 * Groups the inputs for producing media: track and stream, encodings, optional codec options and
 * codec, pause flags, app data and a source label. stopTracks and disableTrackOnPause default to
 * true, zeroRtpOnPause to false, appData to empty.
 */
package io.evbenor.media

import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack

class ProduceArguments(
    val track: MediaStreamTrack,
    val stream: MediaStream,
    val encodings: List<CommonRtpEncodingParameters>,
    val codecOptions: ProducerCodecOptions? = null,
    val codec: LocalRtpCodecParameters? = null,
    val stopTracks: Boolean = true,
    val disableTrackOnPause: Boolean = true,
    val zeroRtpOnPause: Boolean = false,
    val appData: Map<String, Any> = emptyMap(),
    val source: String
)
