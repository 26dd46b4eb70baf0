/*
 * Suspend function object that forwards each track event unchanged to the transport's _onTrack.
 */
package io.evbenor.media.hive

import io.evbenor.webrtc.TrackEvent

internal class HiveTransportInitOnTrack(private val transport: HiveTransport) :
    suspend (TrackEvent) -> Unit {
    override suspend fun invoke(event: TrackEvent) {
        transport._onTrack(event)
    }
}
