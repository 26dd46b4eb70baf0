/*
 * Groups mutable, initially empty lists of extended RTP codecs and header extensions.
 */
package io.evbenor.media

import io.evbenor.media.utils.ExtendedRtpCodec
import io.evbenor.media.utils.ExtendedRtpHeaderExtension

class ExtendedRtpCapabilities(
    val codecs: MutableList<ExtendedRtpCodec> = mutableListOf(),
    val headerExtensions: MutableList<ExtendedRtpHeaderExtension> = mutableListOf()
)
