/*
 * Suspend predicate that matches emitted data whose event name is exactly "close".
 */
package io.evbenor.media.hive

import io.evbenor.media.common.HiveEmitData

internal class HiveTransportHandleConsumerPredicate : suspend (HiveEmitData) -> Boolean {
    override suspend fun invoke(it: HiveEmitData): Boolean {
        return it.eventName == "close"
    }
}
