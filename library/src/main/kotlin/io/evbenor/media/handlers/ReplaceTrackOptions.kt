/*
 * Pairs a local id with the track to use, which may be null.
 */
package io.evbenor.media.handlers

import io.evbenor.webrtc.MediaStreamTrack

class ReplaceTrackOptions(
    val localId: String,
    val track: MediaStreamTrack?
)
