/*
 * Returns true only for events of the ProduceAnswer kind.
 */
package io.evbenor.media.common

internal class MediaTransportProduceAnswerFilter {
    suspend operator fun invoke(event: SfuMediaEmitData): Boolean {
        return event.event is SfuMediaEvents.ProduceAnswer
    }
}
