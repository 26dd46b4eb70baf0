/*
 * Defines the event kinds a unified-plan media connection emits, each carrying one payload except
 * the payload-free negotiation signal.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.IceGatheringState

sealed class UnifiedPlanEvents : MediaEvents() {
    data class DataChannelMessage(val map: Map<String, Any>) : UnifiedPlanEvents()
    data class ConnectionStateChange(val state: SfuMediaConnectionState) : UnifiedPlanEvents()
    data class IceGatheringStateChange(val state: IceGatheringState) : UnifiedPlanEvents()
    /**
     * Fully qualified, because the bare name IceCandidate here means this subclass itself.
     */
    data class IceCandidate(val candidate: io.evbenor.webrtc.IceCandidate) : UnifiedPlanEvents()
    data object NegotiationNeeded: UnifiedPlanEvents()
}
