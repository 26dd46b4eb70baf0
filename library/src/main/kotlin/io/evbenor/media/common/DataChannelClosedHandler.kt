package io.evbenor.media.common

import io.evbenor.webrtc.DataChannel

/// data channel handler when a data channel is closed
internal suspend fun MediaUnifiedPlan.onDataChannelClosed(channel: DataChannel) {
    // Closing is only logged, and no plan state is cleared here.
    logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: Data channel closed: ${channel.label}")

}
