/*
 * Holds a transport and a producer, and run() passes that producer to the transport's
 * _handleProducer.
 */
package io.evbenor.media.common

internal class MediaTransportProduceRunner(
    private val transport: MediaTransport,
    private val producer: MediaProducer
) {
    suspend fun run() {
        transport._handleProducer(producer)
    }
}
