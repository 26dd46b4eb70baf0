package io.evbenor.media.common

import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.SessionDescription

/// handle connect answer event
///
/// sets the remote connection's description
/// closes the given data channel
internal suspend fun MediaUnifiedPlan.onConnectAnswer(dc: DataChannel, answer: SessionDescription) {
    _pc.setRemoteDescription(answer)
    // The channel closes only after the answer applies; a throw leaves it open.
    dc.close()
}
