/*
 * Traces a data channel error together with the channel's label; nothing is logged when the logger
 * is null.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.DataChannel

suspend fun MediaUnifiedPlan.dataChannelErrorLog(error: String, channel: DataChannel) {
    logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: Data channel error: $error for ${channel.label}")
}
