/*
 * Logs each incoming data channel message and emits it to observer as a DataChannelMessage event.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.DataChannel

/// handles data channel message events
internal suspend fun MediaUnifiedPlan.onDataChannelMessage(channel: DataChannel, msg: ByteArray) {
    logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: Data channel message: $msg for ${channel.label}")
    // The message bytes are decoded as UTF-8 text.
    observer.emit(UnifiedPlanEmitData(
        UnifiedPlanEvents.DataChannelMessage(
            mapOf("channel" to channel, "message" to msg.decodeToString())
        )
    ))
}
