/*
 * Creation data for a consumer: the state-object fields plus producer id, producing peer id and
 * appData.
 */
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrackKind

/**
 * The overridden properties are passed unchanged to the parent constructor, so both views hold the
 * same values.
 */
class HiveConsumerCreationTaskOptions(
  override val consumerId: String,
  override val trackId: String,
  override val streamId: String,
  override val screenShare: Boolean,
  override val paused: Boolean,
  override val kind: MediaStreamTrackKind,
  val producerId: String,
  val producingPeerId: String,
  val appData: Map<String, Any>
): HiveConsumerStateObject(consumerId, trackId, streamId, screenShare, paused, kind)
