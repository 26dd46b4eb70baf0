/*
 * Returns true only when the emitted SFU event is a CfConsumePeerAnswer.
 */
package io.evbenor.media.common

class CfConsumePeerAnswerFilter {
    suspend operator fun invoke(
        emitData: SfuMediaEmitData,
    ): Boolean {
        return emitData.event is SfuMediaEvents.CfConsumePeerAnswer
    }
}
