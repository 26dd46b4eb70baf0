/*
 * Predicate that accepts only emitted data whose event is a ProduceAnswer.
 */
package io.evbenor.media.hive

import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents

internal class HiveTransportProduceAnswerFilter {
  operator fun invoke(it: SfuMediaEmitData): Boolean = it.event is SfuMediaEvents.ProduceAnswer
}
