/*
 * Returns true only when the emitted SFU event is a ConnectAnswer.
 */
package io.evbenor.media.common

class ConnectAnswerFilter {
    suspend operator fun invoke(
        emitData: SfuMediaEmitData,
    ): Boolean {
        return emitData.event is SfuMediaEvents.ConnectAnswer
    }
}
