/*
 * A serializable SDP connection line holding its version number and IP address.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Connection(
    @JsonNames("version")
    val version: Int,
    @JsonNames("ip")
    val ip: String
)
