package io.evbenor.media.common

import io.evbenor.webrtc.SessionDescription

/// handles the restart ice answer description event
internal suspend fun MediaUnifiedPlan.onRestartIceAnswer(answer: SessionDescription) {
    // Applying an answer requires the matching local offer already set on _pc.
    _pc.setRemoteDescription(answer)
}
