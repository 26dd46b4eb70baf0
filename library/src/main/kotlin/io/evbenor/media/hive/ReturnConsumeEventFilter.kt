/*
 * Accepts an emitted Hive event only when its name is "returnConsume".
 */
package io.evbenor.media.hive

internal class ReturnConsumeEventFilter {
	suspend operator fun invoke(event: HiveEmitData): Boolean = event.eventName == "returnConsume"
}
