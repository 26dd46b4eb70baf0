/*
 * Holds fixed producer settings: ids, the track, the handler, app data, the pause-behaviour flags
 * and an SSRC that is null unless given.
 */
package io.evbenor.media.hive

import io.evbenor.media.hive.handlers.HiveHandlerInterface
import io.evbenor.webrtc.MediaStreamTrack

class HiveInternalProducerOptions(
  val id: String,
  val localId: String,
  val track: MediaStreamTrack,
  val stopTracks: Boolean,
  val disableTrackOnPause: Boolean,
  val zeroRtpOnPause: Boolean,
  val handler: HiveHandlerInterface,
  val appData: Map<String, Any?>,
  val ssrc: Long? = null
)
