/*
 * Logs data channel errors with the channel label; nothing else reacts to them.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.DataChannel

/// handles data channel error events
internal suspend fun MediaUnifiedPlan.onDataChannelError(channel:DataChannel, error: String) {
    logger?.traceLog("DyteMediaClient: MediaUnifiedPlan: Data channel error: ${error} for ${channel.label}")

}
