/*
 * Feeds every event from the handler's observer flow into a collector bound to this transport.
 */
package io.evbenor.media.cloudflare

internal suspend fun CfTransport.collectEvents() {
    _handler.observer.collect(CfTransportEventFlowCollector(transport = this))
}
