package io.evbenor.media.common

import kotlinx.coroutines.CoroutineScope

internal class InitObserverScope(transport: MediaTransport) {
    private val transport: MediaTransport = transport
    /**
     * Suspends while collecting, feeding observer events into InitConnectionCollector.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        transport.observer
            .collect(InitConnectionCollector(transport))
    }
}
