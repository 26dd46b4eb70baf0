package io.evbenor.media.cloudflare

/** Feeds the transport's observer events into the connection state collector. */
private suspend fun CfTransport.collectConnectionEvents() {
    // This suspends while observer emits; later connection events do not change the result.
    observer.collect(ConnectionEventCollector(this))
}
