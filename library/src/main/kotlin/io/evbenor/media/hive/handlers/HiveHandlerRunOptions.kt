/*
 * Carries what a handler's init receives: a transceiver direction, optional ICE servers and
 * transport policy, free-form extra settings and constraints, and a suspend callback for track
 * events.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.TrackEvent

class HiveHandlerRunOptions(
    val direction: RtpTransceiverDirection,
    val iceServers: List<IceServer>?,
    val iceTransportPolicy: IceTransportPolicy?,
    val additionalSettings: Map<String, Any>?,
    val proprietaryConstraints: Any?,
    val onTrackHandler: suspend (trackEvent: TrackEvent) -> Unit
) {}
