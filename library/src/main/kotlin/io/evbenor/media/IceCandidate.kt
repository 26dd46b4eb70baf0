/*
 * Holds one ICE candidate as a mutable serializable record that kotlinx.serialization can read
 * from and write to JSON.
 */
package io.evbenor.media

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JsonNames adds alternative keys for decoding only, so networkCost also reads "network-cost" but
 * is written back as "networkCost". Priority, ip, port, type and transport have no defaults and
 * must appear in the input, while component falls back to 1.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class IceCandidate(
    @JsonNames("component") var component: Int = 1,
    @JsonNames("foundation") var foundation: String? = null,
    @JsonNames("priority") var priority: Int,
    @JsonNames("ip") var ip: String,
    @JsonNames("protocol") var protocol: Protocol? = null,
    @JsonNames("port") var port: Int,
    @JsonNames("type") var type: IceCandidateType,
    @JsonNames("tcpType") var tcpType: TcpType? = null,
    @JsonNames("transport") var transport: String,
    @JsonNames("raddr") var raddr: String? = null,
    @JsonNames("rport") var rport: Int? = null,
    @JsonNames("generation") var generation: Int? = null,
    // Also accepted under the hyphenated key when decoding JSON
    @JsonNames("network-id") var networkId: Int? = null,
    @JsonNames("network-cost") var networkCost: Int? = null
)
