/*
 * Consumer options in which id, paused and appData may be null; paused is mutable.
 */
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrackKind

open class HiveConsumerOptions(
  open val id: String?,
  open val producerId: String,
  open val producingPeerId: String,
  open val kind: MediaStreamTrackKind,
  open var paused: Boolean?,
  open val appData: Map<String, Any>?,
)
