/*
 * Abstract base for consumer options, in which id, paused, appData and mimeType may be null and
 * paused and mimeType can be reassigned.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.MediaStreamTrackKind

abstract class MediaConsumerOptions(
    open val id: String?,
    open val producerId: String,
    open val producingPeerId: String,
    open val producingTransportId: String,
    open val kind: MediaStreamTrackKind,
    open var paused: Boolean?,
    open val appData: Map<String, Any>?,
    open var mimeType: String?,
)
