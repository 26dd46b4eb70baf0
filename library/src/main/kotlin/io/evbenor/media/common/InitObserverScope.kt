/*
 * Suspends while collecting the transport's observer, passing each emission to an
 * InitConnectionCollector that settles the connection result.
 */
package io.evbenor.media.common

import kotlinx.coroutines.CoroutineScope

internal class InitObserverScope(private val transport: MediaTransport) {
    suspend operator fun invoke(scope: CoroutineScope) {
        transport.observer
            .collect(InitConnectionCollector(transport))
    }
}
