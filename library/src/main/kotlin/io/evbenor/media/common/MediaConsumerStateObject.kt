/*
 * Immutable record of one consumer: its consumer, track and stream ids, the producing transport
 * and peer, media kind, mime type, and screen-share and paused flags. toString prints every field
 * on one line.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.MediaStreamTrackKind

class MediaConsumerStateObject(
    val consumerId: String,
    val trackId: String,
    val streamId: String,
    val screenShare: Boolean,
    val paused: Boolean,
    val kind: MediaStreamTrackKind,
    val producingTransportId: String,
    val producingPeerId: String,
    val mimeType: String,
) {
    override fun toString(): String {
        return "MediaConsumerStateObject(consumerId='$consumerId', trackId='$trackId', streamId='$streamId', screenShare=$screenShare, paused=$paused, kind=$kind, producingTransportId='$producingTransportId', producingPeerId='$producingPeerId', mimeType='$mimeType')"
    }
}
