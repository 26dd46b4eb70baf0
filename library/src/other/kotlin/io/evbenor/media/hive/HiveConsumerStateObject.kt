/*
 * Open base holding a consumer's state fields. Every property is open, so subclasses such as
 * HiveConsumerCreationTaskOptions can override them.
 */
package io.evbenor.media.hive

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
    open val mimeType: String
) {
    /**
     * Reads each property through its possibly overridden getter, and leaves out producingPeerId
     * and mimeType.
     */
    override fun toString(): String {
        return "ConsumerStateObject(consumerId='$consumerId', trackId='$trackId', streamId='$streamId', screenShare=$screenShare, paused=$paused, kind=$kind, producingTransportId='$producingTransportId')"
    }
}
