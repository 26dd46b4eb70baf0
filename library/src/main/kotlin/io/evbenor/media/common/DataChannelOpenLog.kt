/*
 * Writes a trace log line naming the opened data channel's label, when a logger is set.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.DataChannel

suspend fun MediaUnifiedPlan.dataChannelOpenLog(channel: DataChannel){
    logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: Data channel open: ${channel.label}")
}
