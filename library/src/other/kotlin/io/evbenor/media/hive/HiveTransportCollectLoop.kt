/*
 * Collects the transport handler's observer flow, passing each event to one event collector.
 */
package io.evbenor.media.hive

internal class HiveTransportCollectLoop(private val transport: HiveTransport) {
  suspend fun run() {
    transport._handler.observer.collect(HiveTransportEventCollector(transport))
  }
}
