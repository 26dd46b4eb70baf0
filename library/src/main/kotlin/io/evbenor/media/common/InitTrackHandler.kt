/*
 * Forwards each incoming WebRTC track event straight to the transport's _onTrack.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.TrackEvent

internal class InitTrackHandler(private val transport: MediaTransport) {
    suspend operator fun invoke(event: TrackEvent) {
        transport._onTrack(event)
    }
}
