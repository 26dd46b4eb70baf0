/*
 * Extends MediaTransportOptions with a transport id, a transceiver direction and an optional
 * factory that builds a MediaHandlerInterface, while the ICE and settings fields go unchanged to
 * the base constructor.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy
import io.evbenor.webrtc.RtpTransceiverDirection

/**
 * iceServers is non-null here, unlike in MediaHandlerRunOptions; id and handlerFactory are null
 * when omitted.
 */
class MediaInternalTransportOptions(
    val id: String? = null,
    val direction: RtpTransceiverDirection,
    val handlerFactory: (() -> MediaHandlerInterface)? = null,
    override val iceServers: List<IceServer>,
    override val iceTransportPolicy: IceTransportPolicy?,
    override val additionalSettings: Map<String, Any>?,
    override val proprietaryConstraints: Any?,
    override val appData: Map<String, Any>?
) : MediaTransportOptions(
    iceServers,
    iceTransportPolicy,
    additionalSettings,
    proprietaryConstraints,
    appData
)
