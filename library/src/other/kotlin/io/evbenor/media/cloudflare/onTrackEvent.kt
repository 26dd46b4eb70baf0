package io.evbenor.media.cloudflare

import io.evbenor.webrtc.TrackEvent

/** Forwards a peer connection track event to the transport. */
private suspend fun CfTransport.onTrackEvent(event: TrackEvent) {
    // There is no filtering: every track event reaches _onTrack unchanged.
    _onTrack(event)
}
