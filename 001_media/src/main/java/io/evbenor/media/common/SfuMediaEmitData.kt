package io.evbenor.media.common

/**
 * [MediaEmitData] that carries an [SfuMediaEvents] event.
 *
 * It is private to dyte-core
 */
internal class SfuMediaEmitData(
  event: SfuMediaEvents,
) : MediaEmitData(event)
