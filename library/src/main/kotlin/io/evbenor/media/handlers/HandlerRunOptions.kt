/*
 * Holds the setup that run takes: direction, ICE and DTLS parameters, candidates and ICE servers.
 * Every field is a var. The SCTP parameters, transport policy, extra settings and extended
 * capabilities may be null, and proprietaryConstraints has no default.
 */
package io.evbenor.media.handlers

import io.evbenor.media.Direction
import io.evbenor.media.DtlsParameters
import io.evbenor.media.ExtendedRtpCapabilities
import io.evbenor.media.IceCandidate
import io.evbenor.media.IceParameters
import io.evbenor.media.SctpParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.IceTransportPolicy

class HandlerRunOptions(
  var direction: Direction,
  var iceParameters: IceParameters,
  var iceCandidates: List<IceCandidate>,
  var dtlsParameters: DtlsParameters,
  var sctpParameters: SctpParameters? = null,
  var iceServers: List<IceServer>,
  var iceTransportPolicy: IceTransportPolicy? = null,
  var additionalSettings: Any? = null,
  var proprietaryConstraints: Map<String, Any>,
  var extendedRtpCapabilities: ExtendedRtpCapabilities? = null,
)
