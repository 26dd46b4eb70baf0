/*
 * Pairs a sent track's mid with the offer SDP and answer callback kept by
 * MediaGenericHandlerResult.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.SessionDescription

class MediaHandlerSendResult(
    val mid: String,
    override val offerSdp: SessionDescription,
    override val callback: AnswerCallback
) : MediaGenericHandlerResult(offerSdp,callback)
