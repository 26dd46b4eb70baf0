/*
 * Holds one producer's ids, media kind, paused and screen-share flags and MIME type, all mutable
 * after creation.
 */
package io.evbenor.media.common

data class PeerProducerMeta(
        var producerId: String,
        var producingPeerId: String,
        var producingTransportId: String,
        var kind: String,
        var paused: Boolean,
        var screenShare: Boolean,
        var peerId: String,
        var mimeType: String
)
