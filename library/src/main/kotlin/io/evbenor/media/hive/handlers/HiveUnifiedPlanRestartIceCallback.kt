/*
 * Sets a received answer as the peer connection's remote description and, unlike the connect
 * callback, closes no channel.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.SessionDescription

internal class HiveUnifiedPlanRestartIceCallback(
    private val hive: HiveUnifiedPlan,
) : suspend (SessionDescription) -> Unit {
    override suspend fun invoke(answer: SessionDescription) {
        hive._pc.setRemoteDescription(answer)
    }
}
