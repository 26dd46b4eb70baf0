/*
 * Logs through the owner's optional logger that a data channel has opened, naming it by its label;
 * the Unit event carries nothing.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.DataChannel

internal class HiveUnifiedPlanDataChannelOpenListener(
    private val hive: HiveUnifiedPlan,
    private val channel: DataChannel
) :
    suspend (Unit) -> Unit {
    override suspend fun invoke(event: Unit) {
        hive.logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: Data channel open: ${channel.label}")
    }
}
