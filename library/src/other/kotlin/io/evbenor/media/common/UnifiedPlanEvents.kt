/*
 * Internal sealed set of unified-plan peer connection events that UnifiedPlanEmitData wraps;
 * NegotiationNeeded has no payload and is a singleton.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.IceGatheringState

internal sealed class UnifiedPlanEvents : MediaEvents() {
  class DataChannelMessage(
    val map: Map<String, Any>,
  ) : UnifiedPlanEvents()

  class ConnectionStateChange(
    val state: SfuMediaConnectionState,
  ) : UnifiedPlanEvents()

  class IceGatheringStateChange(
    val state: IceGatheringState,
  ) : UnifiedPlanEvents()

  /**
   * Qualified name avoids a clash with this nested IceCandidate class.
   */
  class IceCandidate(
    val candidate: io.evbenor.webrtc.IceCandidate,
  ) : UnifiedPlanEvents()

  object NegotiationNeeded : UnifiedPlanEvents()
}
