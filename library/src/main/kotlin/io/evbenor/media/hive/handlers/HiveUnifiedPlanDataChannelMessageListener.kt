/*
 * Logs each incoming data channel message and re-emits it on the owner's observer as a
 * "datachannel" event that carries the channel and the text.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.media.hive.HiveEmitData
import io.evbenor.webrtc.DataChannel

internal class HiveUnifiedPlanDataChannelMessageListener(
    private val hive: HiveUnifiedPlan,
    private val channel: DataChannel
) :
    suspend (ByteArray) -> Unit {
    override suspend fun invoke(msg: ByteArray) {
        hive.logger?.traceLog("DyteMediaClient: HiveUnifiedPlan: Data channel message: $msg for ${channel.label}")
        hive.observer.emit(
            HiveEmitData(
                "datachannel", mapOf(
                    "channel" to channel,
                    "message" to msg.decodeToString()
                )
            )
        )
    }
}
