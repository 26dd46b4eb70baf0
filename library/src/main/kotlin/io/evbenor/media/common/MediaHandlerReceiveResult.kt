/*
 * Pairs a received track with its localId, the key the handler's receiving methods take.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.MediaStreamTrack

class MediaHandlerReceiveResult(
    val track: MediaStreamTrack,
    val localId: String
)
