/*
 * Wraps a single data channel as a receive result.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.webrtc.DataChannel

class HiveHandlerReceiveDataChannelResult(
    val dataChannel: DataChannel
)
