/*
 * Finishes stopping a send by applying the remote answer, then dropping the localId transceiver
 * mapping; if applying throws, the mapping stays.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.SessionDescription

internal suspend fun MediaUnifiedPlan.stopSendingCallback(localId: String, answer: SessionDescription) {
    _pc.setRemoteDescription(answer)
    mapMidTransceiver.remove(localId)
}
