/*
 * Suspends until the consumer's observer stops, passing each event to a ConsumerEventCollector
 * bound to this transport.
 */
package io.evbenor.media

internal suspend fun Transport.handleConsumer(consumer: Consumer) {
    consumer.observer.collect(ConsumerEventCollector(this, consumer))
}
