/*
 * Holds what a media handler needs to run: a transceiver direction, optional ICE and extra
 * settings, and a suspending handler for TrackEvent values.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.TrackEvent

/**
 * A null in any nullable field means that option was not given; onTrackHandler is a suspend
 * function, so it can only be called from a coroutine.
 */
class MediaHandlerRunOptions(
    val direction: RtpTransceiverDirection,
    val iceServers: List<IceServer>?,
    val iceTransportPolicy: IceTransportPolicy?,
    val additionalSettings: Map<String, Any>?,
    val proprietaryConstraints: Any?,
    val onTrackHandler: suspend (TrackEvent) -> Unit
)
