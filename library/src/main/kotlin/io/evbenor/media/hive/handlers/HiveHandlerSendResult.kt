/*
 * Extends the offer-and-answer-callback result with an optional SSRC, which is null by default.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.SessionDescription

class HiveHandlerSendResult(
    override val offerSdp: SessionDescription,
    override val callback: suspend (answer: SessionDescription) -> Any,
    val ssrc: Long? = null
) : HiveGenericHandlerResult(offerSdp, callback)
