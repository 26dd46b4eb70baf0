/*
 * Passes only emitted events whose payload is a ConnectAnswer.
 */
package io.evbenor.media.common

internal class ConnectAnswerFilter {
    suspend operator fun invoke(event: SfuMediaEmitData): Boolean =
        event.event is SfuMediaEvents.ConnectAnswer
}
