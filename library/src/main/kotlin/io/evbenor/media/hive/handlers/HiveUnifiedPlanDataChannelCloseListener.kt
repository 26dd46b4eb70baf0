/*
 * Logs through the owner's optional logger that a data channel has closed, naming it by its label.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.DataChannel

internal class HiveUnifiedPlanDataChannelCloseListener(
    private val hive: HiveUnifiedPlan,
    private val channel: DataChannel
) :
    suspend (Unit) -> Unit {
    override suspend fun invoke(event: Unit) {
        hive.logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: Data channel closed: ${channel.label}")
    }
}
