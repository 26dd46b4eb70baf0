package io.evbenor.media.common

internal class ConsumeAnswerFilter() {
    /**
     * Despite the class name, this matches RenegotiateAnswer events only.
     */
    suspend operator fun invoke(event: SfuMediaEmitData): Boolean =
        event.event is SfuMediaEvents.RenegotiateAnswer
}
