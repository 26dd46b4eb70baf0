package io.evbenor.media.hive

import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy

/**
 * Every option defaults to null, so callers may set any subset.
 */
open class HiveTransportOptions(
    val iceServers: List<IceServer>? = null,
    val iceTransportPolicy: IceTransportPolicy? = null,
    val additionalSettings: Map<String, Any>? = null,
    val proprietaryConstraints: Any? = null,
    val appData: Map<String, Any>? = null
)
