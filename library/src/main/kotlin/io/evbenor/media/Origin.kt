/*
 * Holds a serializable session origin record: username, session id and version, network type, IP
 * version and address; sessionVersion defaults to zero.
 */
package io.evbenor.media

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Origin(
    @JsonNames("username") val username: String,
    @JsonNames("sessionId") val sessionId: Long,
    @JsonNames("sessionVersion") var sessionVersion: Int = 0,
    @JsonNames("netType") val netType: String,
    @JsonNames("ipVer") var ipVer: Int,
    @JsonNames("address") var address: String,
)
