/*
 * Open base class describing a remote consumer's state, and MediaConsumerCreationTaskOptions
 * overrides every property here with the same values.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.MediaStreamTrackKind

open class HiveConsumerStateObject(
    open val consumerId: String,
    open val trackId: String,
    open val streamId: String,
    open val screenShare: Boolean,
    open val paused: Boolean,
    open val kind: MediaStreamTrackKind,
    open val producingTransportId: String,
    open val producingPeerId: String,
    open val mimeType: String,
) {
    /**
     * The string leaves out producingPeerId and mimeType, so two states that differ only in those
     * fields print the same.
     */
    override fun toString(): String =
        "ConsumerStateObject(consumerId='$consumerId', trackId='$trackId', streamId='$streamId', " +
            "screenShare=$screenShare, paused=$paused, kind=$kind, producingTransportId='$producingTransportId')"
}
