package io.evbenor.media.common

/**
 * [MediaEmitData] that carries an [SfuMediaEvents] event.
 */
class SfuMediaEmitData(
  event: SfuMediaEvents,
) : MediaEmitData(event)
