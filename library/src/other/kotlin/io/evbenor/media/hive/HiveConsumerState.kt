/*
 * Immutable set of producer, consumer, track and stream ids, compared by value as a data class.
 */
package io.evbenor.media.hive

data class HiveConsumerState(
    val producerId: String,
    val consumerId: String,
    val trackId: String,
    val streamId: String,
)
