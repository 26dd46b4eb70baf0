package io.evbenor.media.common

import io.evbenor.webrtc.DataChannel

/// data channel handler when a data channel is opened
internal suspend fun MediaUnifiedPlan.onDataChannelOpened(channel:DataChannel) {
    // Opening is only logged, and nothing else reacts to it here.
    logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: Data channel open: ${channel.label}")
}
