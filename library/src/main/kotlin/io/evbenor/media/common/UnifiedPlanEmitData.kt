package io.evbenor.media.common

/**
 * [MediaEmitData] that carries a [UnifiedPlanEvents] event.
 */
class UnifiedPlanEmitData(
  event: UnifiedPlanEvents,
) : MediaEmitData(event)
