/*
 * Passes only emitted events whose payload is a CfConsumePeerAnswer.
 */
package io.evbenor.media.common

internal class ConsumeDataFilter {
    suspend operator fun invoke(event: SfuMediaEmitData): Boolean =
        event.event is SfuMediaEvents.CfConsumePeerAnswer
}
