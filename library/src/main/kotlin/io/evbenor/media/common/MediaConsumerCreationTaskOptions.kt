/*
 * Full description of a consumer to create, made of every state field of the base plus the
 * producer id and app data.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.MediaStreamTrackKind

/**
 * Each override is passed straight back to the base constructor, so the base and subclass
 * properties hold the same values.
 */
class MediaConsumerCreationTaskOptions(
    override val consumerId: String,
    override val trackId: String,
    override val streamId: String,
    override val screenShare: Boolean,
    override val paused: Boolean,
    override val kind: MediaStreamTrackKind,
    override val producingPeerId: String,
    override val producingTransportId: String,
    override val mimeType: String,
    val producerId: String,
    val appData: Map<String, Any>,
) : HiveConsumerStateObject(
        consumerId = consumerId,
        trackId = trackId,
        streamId = streamId,
        screenShare = screenShare,
        paused = paused,
        kind = kind,
        producingPeerId = producingPeerId,
        producingTransportId = producingTransportId,
        mimeType = mimeType,
    )
