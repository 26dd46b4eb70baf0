/*
 * Settles the transport's connection deferred from SFU events. Connected completes it with true,
 * Disconnected or Close with false, and other events are ignored.
 */
package io.evbenor.media.common

import kotlinx.coroutines.flow.FlowCollector

class TransportConnectionCollector<T>(
    private val mediaTransport: MediaTransport,
) : FlowCollector<SfuMediaEmitData> {
    override suspend fun emit(value: SfuMediaEmitData) {
        // CompletableDeferred ignores later complete calls, so only the first matching event
        // decides the result.
        when (value.event) {
            is SfuMediaEvents.Connected -> {
                mediaTransport._transportConnection.complete(true)
            }
            is SfuMediaEvents.Disconnected -> {
                mediaTransport._transportConnection.complete(false)
            }
            is SfuMediaEvents.Close -> {
                mediaTransport._transportConnection.complete(false)
            }
            else -> {
            }
        }
    }
}
