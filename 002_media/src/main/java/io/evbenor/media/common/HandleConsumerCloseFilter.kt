package io.evbenor.media.common

internal class HandleConsumerCloseFilter {

    /**
     * True only for Close events; every other event is filtered out.
     */
    suspend operator fun invoke(it: SfuMediaEmitData): Boolean {
        return it.event is SfuMediaEvents.Close
    }
}
