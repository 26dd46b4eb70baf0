/*
 * Wraps the DataChannel that a handler hands back for receiving.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.DataChannel

class MediaHandlerReceiveDataChannelResult(
    val dataChannel: DataChannel
)
