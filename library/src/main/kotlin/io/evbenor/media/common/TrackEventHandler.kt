/*
 * Traces that a track event arrived, then hands the event unchanged to the onTrackHandler supplied
 * in the run options.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.TrackEvent

suspend fun MediaUnifiedPlan.trackEventHandler(event: TrackEvent, options: MediaHandlerRunOptions) {
    logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: Received track event")
    options.onTrackHandler(event)
}
