/*
 * Result of receive: the localId later passed to stopReceiving and getReceiverStats, plus the
 * track, its stream and an optional receiver.
 */
package io.evbenor.media.handlers

import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.RtpReceiver

class HandlerReceiveResult(
  val localId: String,
  val track: MediaStreamTrack,
  val rtpReceiver: RtpReceiver? = null,
  val stream: MediaStream,
)
