/*
 * Turns handler events into transport state and observer events. "@connect" stores the DTLS
 * parameters and forwards "connect" unless the transport is closed. "@connectionstatechange"
 * records the new state, forwards it and logs it, but only when the state actually changed. Events
 * with other names are ignored.
 */
package io.evbenor.media

import kotlinx.coroutines.flow.FlowCollector

internal class HandlerEventCollector(private val transport: Transport) : FlowCollector<EmitData> {
    override suspend fun emit(value: EmitData) {
        when(value.name) {
            "@connect" -> {
                // The parameters are stored before the closed check, so they are kept even when no
                // observer event follows.
                transport.dtlsParameters = value.data?.get("dtlsParameters") as DtlsParameters
                if(transport._closed) return
                transport.observer.emit(
                    EmitData(
                        "connect",
                        mapOf("dtlsParameters" to transport.dtlsParameters)
                    )
                )
            }
            "@connectionstatechange" -> {
                val connectionState = value.data?.get("state") as String
                // A repeated state returns early, so observers and the log see each state change
                // once.
                if(connectionState == transport._connectionState) return
                transport._connectionState = connectionState
                transport.observer.emit(
                    EmitData(
                        "connectionstatechange",
                        mapOf("state" to connectionState)
                    )
                )
                transport.logger.traceLog("MEDIASOUP: Transport: connection state changed to $connectionState")
            }
        }
    }
}
