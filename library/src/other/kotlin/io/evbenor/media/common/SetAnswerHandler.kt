package io.evbenor.media.common

import io.evbenor.webrtc.RtpTransceiver
import io.evbenor.webrtc.SessionDescription

/// sets the remote answer and registers the transceiver by its mid
internal suspend fun MediaUnifiedPlan.setAnswer(trans:RtpTransceiver, answer: SessionDescription): String? {
    _pc.setRemoteDescription(answer)
    // The mid is read after the answer is applied and is returned, possibly null.
    mapMidTransceiver[trans.mid] = trans
    return trans.mid
}
