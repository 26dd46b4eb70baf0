/*
 * Accepts an emitted Hive event only when its name is "returnConsumePeer".
 */
package io.evbenor.media.hive

internal class ReturnConsumePeerEventFilter {
	suspend operator fun invoke(event: HiveEmitData): Boolean = event.eventName == "returnConsumePeer"
}
