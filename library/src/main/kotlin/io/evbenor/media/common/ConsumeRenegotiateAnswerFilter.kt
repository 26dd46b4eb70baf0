package io.evbenor.media.common

internal class ConsumeRenegotiateAnswerFilter {
    /**
     * Matches the RenegotiateAnswer that answers a consume's renegotiation; other events give false.
     */
    suspend operator fun invoke(event: SfuMediaEmitData): Boolean =
        event.event is SfuMediaEvents.RenegotiateAnswer
}
