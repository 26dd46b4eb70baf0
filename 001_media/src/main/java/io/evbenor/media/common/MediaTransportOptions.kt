package io.evbenor.media.common

import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy

/**
 * Every option is nullable and defaults to null; the class is open to subclassing.
 */
open class MediaTransportOptions(
   val iceServers: List<IceServer>? = null,
    val iceTransportPolicy: IceTransportPolicy? = null,
val additionalSettings: Map<String,Any>? = null,
val proprietaryConstraints: Any? = null,
val appData: Map<String,Any?>? = null
)
