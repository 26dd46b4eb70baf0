/*
 * Returns true only when the emitted SFU media event is Close.
 */
package io.evbenor.media.common

class CloseEventFilter {
    suspend operator fun invoke(
        emitData: SfuMediaEmitData,
    ): Boolean {
        return emitData.event is SfuMediaEvents.Close
    }
}
