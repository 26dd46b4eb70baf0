/*
 * Suspends while collecting the producer's event flow, passing each event to a
 * ProducerEventCollector until the flow ends.
 */
package io.evbenor.media

internal class ProducerCollectJob(private val producer: Producer, private val transport: Transport) {
    suspend fun run() {
        producer.observer.collect(ProducerEventCollector(transport, producer))
    }
}
