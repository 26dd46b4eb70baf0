/*
 * Logs each incoming track event, then hands the same event to the onTrackHandler supplied in the
 * run options given at construction.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.TrackEvent

internal class HiveUnifiedPlanTrackListener(
    private val hive: HiveUnifiedPlan,
    private val options: HiveHandlerRunOptions
) :
    suspend (TrackEvent) -> Unit {
    override suspend fun invoke(event: TrackEvent) {
        hive.logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: Received track event")
        options.onTrackHandler(event)
    }
}
