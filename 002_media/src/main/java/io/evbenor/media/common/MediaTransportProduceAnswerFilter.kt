package io.evbenor.media.common

internal class MediaTransportProduceAnswerFilter {
    suspend operator fun invoke(e: SfuMediaEmitData): Boolean {
        return e.event is SfuMediaEvents.ProduceAnswer
    }
}
