package io.evbenor.media.common

internal class MediaTransportProduceInternal(
    private val transport: MediaTransport,
    private val producer: MediaProducer
) {
    suspend fun run() {
        transport._handleProducer(producer)
    }
}
