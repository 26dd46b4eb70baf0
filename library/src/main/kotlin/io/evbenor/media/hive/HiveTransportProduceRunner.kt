/*
 * Hands the stored producer to the transport's _handleProducer when run is awaited.
 */
package io.evbenor.media.hive

internal class HiveTransportProduceRunner(
  private val transport: HiveTransport,
  private val producer: HiveProducer,
) {
  suspend fun run() {
    transport._handleProducer(producer)
  }
}
