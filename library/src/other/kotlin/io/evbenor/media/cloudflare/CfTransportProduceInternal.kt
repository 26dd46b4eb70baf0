/*
 * Hands the producer unchanged to the transport's _handleProducer.
 */
package io.evbenor.media.cloudflare

internal suspend fun CfTransport.runProduceInternal(producer: CfProducer) {
    _handleProducer(producer)
}
