/*
 * Suspend predicate that is true only when the emitted SFU media event is a ConnectAnswer.
 */
package io.evbenor.media.hive

import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents

internal class HiveTransportConnectAnswerPredicate : suspend (SfuMediaEmitData) -> Boolean {
    override suspend fun invoke(it: SfuMediaEmitData): Boolean {
        return it.event is SfuMediaEvents.ConnectAnswer
    }
}
