/*
 * Parameters for creating one consumer. Its state fields are passed up to HiveConsumerStateObject
 * and override that class's open properties, while producerId and appData exist only here. As a
 * result, the inherited toString shows neither producerId nor appData.
 */
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrackKind

class HiveConsumerCreationTaskOptions(
    override val consumerId: String,
    override val trackId: String,
    override val streamId: String,
    override val screenShare: Boolean,
    override val paused: Boolean,
    override val kind: MediaStreamTrackKind,
    val producerId: String,
    override val producingPeerId: String,
    override val producingTransportId: String,
    val appData: Map<String, Any>,
    override val mimeType: String
) : HiveConsumerStateObject(
    consumerId,
    trackId,
    streamId,
    screenShare,
    paused,
    kind,
    producingTransportId,
    mimeType,
    producingPeerId
) {
}
