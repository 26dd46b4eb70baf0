/*
 * Holds the optional ICE, settings and app data values a transport is built from; every field
 * defaults to null.
 */
package io.evbenor.media.hive

import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy

open class HiveTransportOptions(
    open val iceServers: List<IceServer>? = null,
    open val iceTransportPolicy: IceTransportPolicy? = null,
    open val additionalSettings: Map<String, Any>? = null,
    open val proprietaryConstraints: Any? = null,
    open val appData: Map<String, Any>? = null
)
