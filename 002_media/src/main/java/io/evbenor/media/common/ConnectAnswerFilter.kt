package io.evbenor.media.common

internal class ConnectAnswerFilter {
    /**
     * Passes only ConnectAnswer events from the observer stream.
     */
    suspend operator fun invoke(it: SfuMediaEmitData): Boolean =
        it.event is SfuMediaEvents.ConnectAnswer
}
