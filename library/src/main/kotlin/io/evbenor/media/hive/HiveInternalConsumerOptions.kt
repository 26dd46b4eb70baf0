/*
 * Pairs the public consumer fields, passed on to HiveConsumerOptions, with local-only data: a
 * local id, the handler, an optional track, and optional reuse and SSRC values.
 */
package io.evbenor.media.hive

import io.evbenor.media.hive.handlers.HiveHandlerInterface
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind

/**
 * Only paused is mutable, so it can change after construction; reuseTrack and ssrc stay null
 * unless given.
 */
class HiveInternalConsumerOptions constructor(
  override val id: String?,
  override val producerId: String,
  override val producingPeerId: String,
  override val kind: MediaStreamTrackKind,
  override var paused: Boolean?,
  override val appData: Map<String, Any>?,
  val localId: String,
  val handler: HiveHandlerInterface,
  val track: MediaStreamTrack?,
  val reuseTrack: Boolean? = null,
  val ssrc: Long? = null
) :
  HiveConsumerOptions(id, producerId, producingPeerId, kind, paused, appData)
