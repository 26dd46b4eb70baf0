/*
 * Mutable holder for one local RTP description: mid, codec and header-extension lists, encodings
 * and RTCP settings, defaulting to empty or null.
 */
package io.evbenor.media.utils

import io.evbenor.webrtc.CommonRtpEncodingParameters

data class LocalRtpParameters(
    var mid: String? = null,
    var codecs: MutableList<LocalRtpCodecParameters> = mutableListOf(),
    var headerExtension: MutableList<RtpHeaderExtensionParameters> = mutableListOf(),
    var encodings: List<CommonRtpEncodingParameters>? = emptyList(),
    var rtcp: LocalRtcpParameters? = null
)
