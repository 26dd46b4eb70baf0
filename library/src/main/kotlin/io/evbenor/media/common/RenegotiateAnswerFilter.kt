/*
 * Returns true only when the emitted SFU event is a RenegotiateAnswer.
 */
package io.evbenor.media.common

class RenegotiateAnswerFilter {
    suspend operator fun invoke(
        emitData: SfuMediaEmitData,
    ): Boolean {
        return emitData.event is SfuMediaEvents.RenegotiateAnswer
    }
}
