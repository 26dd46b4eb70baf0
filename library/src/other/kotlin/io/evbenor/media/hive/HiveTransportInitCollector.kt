/*
 * Turns observer events into the transport's connection result. Connected completes
 * _transportConnection with true. Disconnected and Close both complete it with false, so a closed
 * transport is reported the same way as a lost connection. Any other event leaves it untouched.
 */
package io.evbenor.media.hive

import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents
import kotlinx.coroutines.flow.FlowCollector

internal class HiveTransportInitCollector(private val transport: HiveTransport) :
    FlowCollector<SfuMediaEmitData> {
    override suspend fun emit(value: SfuMediaEmitData) {
        when (val event = value.event) {
            is SfuMediaEvents.Connected -> {
                transport._transportConnection.complete(true)
            }

            is SfuMediaEvents.Disconnected -> {
                transport._transportConnection.complete(false)
            }

            is SfuMediaEvents.Close -> {
                transport._transportConnection.complete(false)
            }

            else -> {
                // Other events do not affect the connection state.
            }
        }
    }
}
