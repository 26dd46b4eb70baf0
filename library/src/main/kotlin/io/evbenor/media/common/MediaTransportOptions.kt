/*
 * Holds the optional ICE, connection and application settings a transport is built from; every
 * field defaults to null.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy

open class MediaTransportOptions(
   open val iceServers: List<IceServer>? = null,
    open val iceTransportPolicy: IceTransportPolicy? = null,
open val additionalSettings: Map<String,Any>? = null,
open val proprietaryConstraints: Any? = null,
open val appData: Map<String,Any>? = null
)
