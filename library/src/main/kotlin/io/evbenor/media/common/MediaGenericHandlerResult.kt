/*
 * Pairs a local offer with a suspend callback that takes the remote answer. The component
 * functions allow destructuring, for example val (offer, callback).
 */
package io.evbenor.media.common

import io.evbenor.webrtc.SessionDescription

typealias AnswerCallback = suspend (SessionDescription) -> Any

open class MediaGenericHandlerResult(
    open val offerSdp: SessionDescription,
    open val callback: AnswerCallback
) {
    operator fun component1() = offerSdp
    operator fun component2() = callback
}
