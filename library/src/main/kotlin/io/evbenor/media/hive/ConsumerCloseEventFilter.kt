/*
 * Accepts an emitted Hive event only when its name is "close".
 */
package io.evbenor.media.hive

internal class ConsumerCloseEventFilter {
    suspend operator fun invoke(event: HiveEmitData): Boolean = event.eventName == "close"
}
