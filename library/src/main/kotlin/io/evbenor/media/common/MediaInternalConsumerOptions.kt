/*
 * Extends MediaConsumerOptions with handler-side data: a local id, the handler, an optional track,
 * a reuse flag and an ssrc, while the shared fields go up to the base constructor.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind

/**
 * paused and mimeType are var, so they can change after construction; the base gets its arguments
 * by position, with appData passed before mimeType.
 */
class MediaInternalConsumerOptions(
    override val id: String?,
    override val producerId: String,
    override val producingPeerId: String,
    override val producingTransportId: String,
    override val kind: MediaStreamTrackKind,
    override var paused: Boolean?,
    override var mimeType: String?,
    override val appData: Map<String, Any>?,
    val localId: String,
    val handler: MediaHandlerInterface,
    val track: MediaStreamTrack?,
    val reuseTrack: Boolean? = null,
    val ssrc: Long? = null,
) : MediaConsumerOptions(
    id,
    producerId,
    producingPeerId,
    producingTransportId,
    kind,
    paused,
    appData,
    mimeType
)
