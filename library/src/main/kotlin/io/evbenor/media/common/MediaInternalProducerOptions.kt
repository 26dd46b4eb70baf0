/*
 * Groups what a producer is built from: its ids, track, handler and app data, plus three flags for
 * how pausing behaves.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.MediaStreamTrack

class MediaInternalProducerOptions(
    val id: String,
    val localId: String,
    val track: MediaStreamTrack,
    val stopTracks: Boolean,
    val disableTrackOnPause: Boolean,
    val zeroRtpOnPause: Boolean,
    val handler: MediaHandlerInterface,
    val appData: Map<String, Any>
)
