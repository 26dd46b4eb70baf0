package io.evbenor.media.common

import io.evbenor.webrtc.TrackEvent

/// handles the track event
internal suspend fun MediaUnifiedPlan.onTrackEvent(event: TrackEvent, options: MediaHandlerRunOptions) {
    // Nothing is stored here, and the handler in options decides what follows.
    logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: Received track event")
    // pass to the track handler defined by the options
    options.onTrackHandler(event)
}
