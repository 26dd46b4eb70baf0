/*
 * Suspends while collecting the transport's observer events through a HiveTransportInitCollector
 * bound to the same transport.
 */
package io.evbenor.media.hive

import kotlinx.coroutines.CoroutineScope

internal class HiveTransportInitObserver(private val transport: HiveTransport) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        transport.observer.collect(HiveTransportInitCollector(transport))
    }
}
