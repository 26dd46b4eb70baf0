/*
 * Writes one producer's producerId and producingTransportId into a JSON object being built. It
 * also adds a preferredCodec object with a single entry keyed by kind whose value is mimeType; the
 * caller owns the builder and its other keys.
 */
package io.evbenor.media.common

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ProducerPayloadEntryBuilder(private val producerMeta: PeerProducerMeta) {
    operator fun invoke(builder: JsonObjectBuilder) {
        builder.put("producerId", producerMeta.producerId)
        builder.put("producingTransportId", producerMeta.producingTransportId)
        builder.put("preferredCodec", buildJsonObject {
            put(producerMeta.kind, producerMeta.mimeType)
        })
    }
}
