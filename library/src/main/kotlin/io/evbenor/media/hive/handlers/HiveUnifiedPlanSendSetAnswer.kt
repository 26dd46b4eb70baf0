/*
 * Applies the remote answer to the peer connection, then registers the transceiver under its mid
 * and returns that mid; failure skips registration.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.RtpTransceiver
import io.evbenor.webrtc.SessionDescription

class HiveUnifiedPlanSendSetAnswer(
    private val receiver: HiveUnifiedPlan,
    private val trans: RtpTransceiver
) {
    suspend operator fun invoke(answer: SessionDescription): String {
        receiver._pc.setRemoteDescription(answer)

        receiver.mapMidTransceiver[trans.mid] = trans

        return trans.mid
    }
}
