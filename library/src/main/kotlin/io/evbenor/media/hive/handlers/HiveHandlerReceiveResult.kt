/*
 * Pairs a received media track with its local id string.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.MediaStreamTrack

class HiveHandlerReceiveResult(
    val track: MediaStreamTrack,
    val localId: String
)
