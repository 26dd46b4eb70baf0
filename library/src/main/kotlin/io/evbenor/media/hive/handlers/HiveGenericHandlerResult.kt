/*
 * Bundles an offer SDP with a suspend callback that takes the answer.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.SessionDescription

open class HiveGenericHandlerResult(
    open val offerSdp: SessionDescription,
    open val callback: suspend (answer: SessionDescription) -> Any
)
