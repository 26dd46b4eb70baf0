/*
 * Holds the four identifiers that tie a consumer to its producer, track and stream.
 */
package io.evbenor.media.common

class HiveConsumerState(
    val producerId: String,
    val consumerId: String,
    val trackId: String,
    val streamId: String,
) {
    override fun toString(): String =
        "ConsumerState(producerId='$producerId', consumerId='$consumerId', trackId='$trackId', streamId='$streamId')"
}
