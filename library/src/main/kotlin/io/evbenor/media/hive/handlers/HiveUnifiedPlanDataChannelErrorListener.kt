/*
 * Logs a data channel's error text with its label through the owner's optional logger, and takes
 * no other action.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.DataChannel

internal class HiveUnifiedPlanDataChannelErrorListener(
    private val hive: HiveUnifiedPlan,
    private val channel: DataChannel
) :
    suspend (String) -> Unit {
    override suspend fun invoke(error: String) {
        hive.logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: Data channel error: $error for ${channel.label}")
    }
}
