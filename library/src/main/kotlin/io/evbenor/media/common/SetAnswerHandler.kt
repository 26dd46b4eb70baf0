/*
 * Applies the remote answer to the peer connection, then records the transceiver under its mid and
 * returns that mid.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.RtpTransceiver
import io.evbenor.webrtc.SessionDescription

suspend fun MediaUnifiedPlan.setAnswerHandler(
    answer: SessionDescription,
    trans: RtpTransceiver
): String {
    _pc.setRemoteDescription(answer)
    mapMidTransceiver[trans.mid] = trans
    return trans.mid
}
