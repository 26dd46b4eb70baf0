/*
 * Traces an incoming data channel message, then wraps the channel and the message text in a
 * DataChannelMessage event and emits it to the observer.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.DataChannel
import kotlin.text.decodeToString

suspend fun MediaUnifiedPlan.dataChannelMessageEmit(
    msg: ByteArray,
    channel: DataChannel
) {
    logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: Data channel message: $msg for ${channel.label}")
    // decodeToString reads the bytes as UTF-8, so listeners receive text rather than raw bytes.
    val data = UnifiedPlanEmitData(
        UnifiedPlanEvents.DataChannelMessage(
            mapOf("channel" to channel, "message" to msg.decodeToString())
        )
    )
    observer.emit(data)
}
