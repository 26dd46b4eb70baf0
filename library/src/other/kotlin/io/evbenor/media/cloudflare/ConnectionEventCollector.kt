/*
 * Maps events from the transport's observer flow onto _transportConnection. Connected calls
 * complete(true), Disconnected and Close call complete(false), and every other event is ignored.
 */
package io.evbenor.media.cloudflare

import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents
import kotlinx.coroutines.flow.FlowCollector

/** Collector for connection state transitions. */
internal class ConnectionEventCollector(
    private val transport: CfTransport
) : FlowCollector<SfuMediaEmitData> {
    override suspend fun emit(value: SfuMediaEmitData) {
        when (val event = value.event) {
            is SfuMediaEvents.Connected -> transport._transportConnection.complete(true)
            is SfuMediaEvents.Disconnected -> transport._transportConnection.complete(false)
            is SfuMediaEvents.Close -> transport._transportConnection.complete(false)
            else -> {}
        }
    }
}
