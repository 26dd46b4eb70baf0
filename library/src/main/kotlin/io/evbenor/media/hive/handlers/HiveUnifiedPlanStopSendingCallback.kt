/*
 * Applies the remote answer, then drops the transceiver entry keyed by localId; if applying fails,
 * the entry stays.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.SessionDescription

class HiveUnifiedPlanStopSendingCallback(
    private val receiver: HiveUnifiedPlan,
    private val localId: String
) {
    suspend operator fun invoke(answer: SessionDescription) {
        receiver._pc.setRemoteDescription(answer)

        receiver.mapMidTransceiver.remove(localId)
    }
}
