/*
 * Passes only emitted events whose payload is a Close event.
 */
package io.evbenor.media.common

internal class HandleConsumerCloseFilter {

    suspend operator fun invoke(event: SfuMediaEmitData): Boolean {
        return event.event is SfuMediaEvents.Close
    }
}
