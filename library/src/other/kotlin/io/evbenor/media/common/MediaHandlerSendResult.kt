/*
 * Pairs an offer SDP with a suspend callback that takes the remote answer, passing both to
 * MediaGenericHandlerResult.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.SessionDescription

class MediaHandlerSendResult(
  override val offerSdp: SessionDescription,
  override val callback: suspend (answer: SessionDescription) -> Any
) : MediaGenericHandlerResult(offerSdp, callback)
