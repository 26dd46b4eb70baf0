package io.evbenor.media

/** @suppress */
private class ConsumerCollectJob(
    private val consumer: Consumer,
    private val transport: Transport,
) {
    // Collects the consumer's observer flow; never returns.
    suspend fun run() {
        // Each value the observer emits goes to one collector that holds this transport and
        // consumer.
        consumer.observer.collect(
            TransportConsumerCollector(
                transport = transport,
                consumer = consumer,
            ),
        )
    }
}
