/*
 * Handles a consumer's "@close" event by unregistering it from the transport and stopping its
 * reception in the handler.
 */
package io.evbenor.media

import kotlinx.coroutines.flow.FlowCollector

internal class ConsumerEventCollector(
    private val transport: Transport,
    private val consumer: Consumer
) : FlowCollector<EmitData> {
    override suspend fun emit(event: EmitData) {
        if (event.name == "@close") {
            transport._consumers.remove(consumer.id)
            // The consumer is removed from the map first, so removal happens even when the
            // transport is already closed.
            if (transport._closed) return
            transport.dispatcher.run {
                transport._handler?.stopReceiving(consumer.localID)
            }
        }
    }
}
