/*
 * Snapshot of a consumer's ids, stream, screen-share flag, pause flag and kind; every property is
 * open.
 */
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrackKind

open class HiveConsumerStateObject(
  open val consumerId: String,
  open val trackId: String,
  open val streamId: String,
  open val screenShare: Boolean,
  open val paused: Boolean,
  open val kind: MediaStreamTrackKind
)
