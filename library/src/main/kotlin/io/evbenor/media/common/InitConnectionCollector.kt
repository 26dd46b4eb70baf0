/*
 * Resolves the transport's connection deferred from observer events: Connected gives true,
 * Disconnected or Close give false, and other events are skipped. Only the first completion takes
 * effect.
 */
package io.evbenor.media.common

import kotlinx.coroutines.flow.FlowCollector

internal class InitConnectionCollector(private val transport: MediaTransport) :
    FlowCollector<SfuMediaEmitData> {
    override suspend fun emit(value: SfuMediaEmitData) {
        when (val event = value.event) {
            is SfuMediaEvents.Connected -> transport._transportConnection.complete(true)
            is SfuMediaEvents.Disconnected -> transport._transportConnection.complete(false)
            is SfuMediaEvents.Close -> transport._transportConnection.complete(false)
            else -> return
        }
    }
}
