/*
 * Passes each WebRTC track event unchanged to the media transport's track handler.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.TrackEvent

class OnTrackHandler(
    private val mediaTransport: MediaTransport,
) {
    suspend operator fun invoke(trackEvent: TrackEvent) {
        mediaTransport._onTrack(trackEvent)
    }
}
