/*
 * Converts internal "@"-prefixed transport events into public events emitted by the transport's
 * observer, and drops any other event name. Each forwarded event carries a new single-entry data
 * map.
 */
package io.evbenor.media

import kotlinx.coroutines.flow.FlowCollector

internal class TransportEventCollector(
    private val transport: Transport,
) :
    FlowCollector<EmitData> {
    override suspend fun emit(event: EmitData) {
        when (event.name) {
            "@connect" -> {
                // Stored before the closed check, so a closed transport still keeps the parameters
                // but emits no "connect" event.
                transport.dtlsParameters = event.data?.get("dtlsParameters") as DtlsParameters
                if (transport._closed) {
                    return
                }
                transport.observer.emit(
                    EmitData(
                        "connect", mapOf("dtlsParameters" to transport.dtlsParameters)
                    )
                )
            }

            "@connectionstatechange" -> {
                // The cast throws if the data or its "state" entry is missing, rather than
                // returning early.
                val connectionState = event.data?.get("state") as String
                // Only report actual changes of the connection state
                if (connectionState == transport._connectionState) {
                    return
                }
                transport.observer.emit(
                    EmitData(
                        "connectionstatechange", mapOf("state" to connectionState)
                    )
                )
                transport.logger.traceLog("MEDIASOUP: Transport: connection state changed to $connectionState")
            }
        }
    }
}
