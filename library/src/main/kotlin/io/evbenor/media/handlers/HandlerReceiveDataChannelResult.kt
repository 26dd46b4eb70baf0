/*
 * Wraps the DataChannel that receiveDataChannel returns.
 */
package io.evbenor.media.handlers

import io.evbenor.webrtc.DataChannel

class HandlerReceiveDataChannelResult(val dataChannel: DataChannel)
