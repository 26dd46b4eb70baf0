package io.evbenor.media.hive

import kotlinx.coroutines.flow.FlowCollector

internal class HiveTransportConnectionCollector(
	private val transport: HiveTransport
) : FlowCollector<HiveEmitData> {
	/**
	 * The first matching event decides; "close" and "disconnected" both mean false, and later events
	 * change nothing.
	 */
	override suspend fun emit(value: HiveEmitData) {
		when (value.eventName) {
			"connected" -> transport._transportConnection.complete(true)
			"close" -> transport._transportConnection.complete(false)
			"disconnected" -> transport._transportConnection.complete(false)
			else -> Unit
		}
	}
}
