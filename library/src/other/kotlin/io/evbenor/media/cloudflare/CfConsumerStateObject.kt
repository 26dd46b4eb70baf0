/*
 * Holds a consumer's state as plain values: consumer, track, stream, producing transport and peer
 * ids, pause and screen-share flags, kind, session description and MIME type.
 */
package io.evbenor.media.cloudflare

import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription

internal data class CfConsumerStateObject(
    val consumerId: String,
    val trackId: String,
    val streamId: String,
    val screenShare: Boolean,
    val paused: Boolean,
    val kind: MediaStreamTrackKind,
    val producingTransportId: String,
    val sessionDescription: SessionDescription,
    val producingPeerId: String,
    val mimeType: String
)
