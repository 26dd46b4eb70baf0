package io.evbenor.media.common

/**
 * [MediaEmitData] that carries a [UnifiedPlanEvents] event.
 *
 * It is private to dyte-core
 */
internal class UnifiedPlanEmitData(
  event: UnifiedPlanEvents,
) : MediaEmitData(event)
