/*
 * Fills a JSON object with a producer's id, its producing transport id and a nested preferredCodec
 * object.
 */
package io.evbenor.media.hive

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class HiveTransportProducerPayloadBuilder(private val producer: PeerProducerMeta) :
    JsonObjectBuilder.() -> Unit {
    override operator fun invoke(builder: JsonObjectBuilder) {
        builder.put("producerId", producer.producerId)
        builder.put("producingTransportId", producer.producingTransportId)
        builder.put(
            "preferredCodec",
            buildJsonObject {
                // preferredCodec holds a single entry, with the producer's kind as key and its
                // mimeType as value.
                producer.run { put(kind, mimeType) }
            },
        )
    }
}
