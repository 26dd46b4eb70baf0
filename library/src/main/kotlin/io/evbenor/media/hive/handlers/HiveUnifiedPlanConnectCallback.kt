/*
 * Applies a received answer to the peer connection and then closes the given data channel.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.SessionDescription

internal class HiveUnifiedPlanConnectCallback(
    private val hive: HiveUnifiedPlan,
    private val dc: DataChannel
) :
    suspend (SessionDescription) -> Unit {
    override suspend fun invoke(answer: SessionDescription) {
        hive._pc.setRemoteDescription(answer)
        // Closing waits until setRemoteDescription returns.
        dc.close()
    }
}
