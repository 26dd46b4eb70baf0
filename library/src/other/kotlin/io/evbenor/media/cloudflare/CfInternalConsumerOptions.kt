/*
 * Holds the inputs for creating a consumer on the Cloudflare path. The base consumer fields go up
 * to MediaConsumerOptions, and the remote session description, local id, handler and optional
 * track are added here.
 */
package io.evbenor.media.cloudflare

import io.evbenor.media.common.MediaConsumerOptions
import io.evbenor.media.common.MediaHandlerInterface
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription

/**
 * The base constructor takes appData before mimeType. paused and mimeType stay mutable, and
 * reuseTrack and ssrc default to null.
 */
internal class CfInternalConsumerOptions(
    override val id: String?,
    override val producerId: String,
    override val producingPeerId: String,
    override val producingTransportId: String,
    override val kind: MediaStreamTrackKind,
    override var paused: Boolean?,
    override var mimeType: String?,
    override val appData: Map<String, Any>?,
    val sessionDescription: SessionDescription,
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
        mimeType,
    )
