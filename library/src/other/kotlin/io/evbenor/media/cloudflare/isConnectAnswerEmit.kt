package io.evbenor.media.cloudflare

import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents

/** Matches emits that carry a ConnectAnswer event. */
private suspend fun isConnectAnswerEmit(emitData: SfuMediaEmitData): Boolean {
  // Only the event's type is checked; its payload is ignored.
  return emitData.event is SfuMediaEvents.ConnectAnswer
}
