package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrackKind

/**
 * id and paused may be null. paused is the only field that can be reassigned.
 */
open class HiveConsumerOptions(
  val id: String?,
  val producerId: String,
  val producingPeerId: String,
  val kind: MediaStreamTrackKind,
  var paused: Boolean?,
  val appData: Map<String, Any>?,
)
