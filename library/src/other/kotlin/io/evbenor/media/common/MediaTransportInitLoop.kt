/*
 * Suspends while collecting the handler's observer events into MediaTransportInitCollector.
 */
package io.evbenor.media.common

internal class MediaTransportInitLoop(
    private val transport: MediaTransport
) {
    suspend fun run() {
        transport._handler.observer.collect(MediaTransportInitCollector(transport))
    }
}
