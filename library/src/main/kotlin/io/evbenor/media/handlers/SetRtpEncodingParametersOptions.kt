/*
 * Pairs a local id with the RTP encoding parameters to apply.
 */
package io.evbenor.media.handlers

import io.evbenor.webrtc.RtpEncodingParameters

class SetRtpEncodingParametersOptions(
    val localId: String,
    val params: RtpEncodingParameters
)
