/*
 * Holds mutable metadata for one media producer: its identifiers, kind, MIME type, and paused and
 * screen-share flags.
 */
package io.evbenor.media.cloudflare

internal data class PeerProducerMeta(
    var producerId: String,
    var producingPeerId: String,
    var producingTransportId: String,
    var kind: String,
    var paused: Boolean,
    var screenShare: Boolean,
    var peerId: String,
    var mimeType: String
)
