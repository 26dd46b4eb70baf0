/*
 * Accepts an emitted Hive event only when its name is "returnConnect".
 */
package io.evbenor.media.hive

internal class ReturnConnectEventFilter {
	suspend operator fun invoke(event: HiveEmitData): Boolean = event.eventName == "returnConnect"
}
