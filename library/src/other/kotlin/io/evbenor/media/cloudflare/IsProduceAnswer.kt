/*
 * Reports whether emitted media data is a produce answer, judging by its event type alone.
 */
package io.evbenor.media.cloudflare

import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents

internal fun isProduceAnswer(emitData: SfuMediaEmitData): Boolean {
    return emitData.event is SfuMediaEvents.ProduceAnswer
}
