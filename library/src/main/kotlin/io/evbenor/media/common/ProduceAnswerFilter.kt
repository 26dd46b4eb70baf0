/*
 * Accepts only ProduceAnswer events when matching replies to requests.
 */
package io.evbenor.media.common

class ProduceAnswerFilter {
    suspend operator fun invoke(value: SfuMediaEmitData): Boolean {
        return value.event is SfuMediaEvents.ProduceAnswer
    }
}
