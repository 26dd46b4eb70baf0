/*
 * Handles a consumer's events: on "@close" it removes the consumer from the transport's consumer
 * map and, unless the transport is closed, tells the handler to stop receiving.
 */
package io.evbenor.media

import kotlinx.coroutines.flow.FlowCollector

internal class TransportConsumerCollector(
    private val transport: Transport,
    private val consumer: Consumer,
) : FlowCollector<EmitData> {
    override suspend fun emit(value: EmitData) {
        when (value.name) {
            "@close" -> {
                transport._consumers.remove(consumer.id)

                // The removal above happens even on a closed transport.
                if (transport._closed) return

                with(transport.dispatcher) {
                    transport._handler?.stopReceiving(consumer.localID)
                }
            }
        }
    }
}
