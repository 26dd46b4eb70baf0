package io.evbenor.media.common

internal class ConsumeDataFilter {
    /**
     * Passes only CfConsumePeerAnswer events; all others return false.
     */
    suspend operator fun invoke(it: SfuMediaEmitData): Boolean =
        it.event is SfuMediaEvents.CfConsumePeerAnswer
}
