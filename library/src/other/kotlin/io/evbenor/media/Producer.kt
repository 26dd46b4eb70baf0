/*
 * Models one outgoing media track and turns each state change into an EmitData event on the
 * observer shared flow, which other code collects to act on the sender; only getStats calls the
 * handler directly. close and transportClosed both set closed, stop the track when stopTracks is
 * set and emit "@close" with a reason. After that, pause and resume log and return, while
 * getStats, replaceTrack and the two setters throw. pause and resume keep paused, the track's
 * enabled flag (under disableTrackOnPause) and "@replacetrack" events (under zeroRtpOnPause) in
 * step, always updating paused before emitting. replaceTrack swaps the track and starts a
 * background collector that emits "@trackended".
 */
package io.evbenor.media

import io.evbenor.media.handlers.HandlerInterface
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpEncodingParameters
import io.evbenor.webrtc.RtpSender
import io.evbenor.webrtc.onEnded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
# Producer
This represents an audio or video source being transmitted to mediasoup

id  -           The producer id
localID  -      Local track id
closed  -       Whether the mediasoup producer has closed
rtpSender  -    RTP-sender
track  -        Mediastreamtrack
kind  -         Declare the type of track
rtpParameters  --  Sending RTP parameters
paused  -       Whether we have paused our producer or not
maxSpatialLayer  - max Spatial Layer of our producer
appData  -      App custom data
stopTracks  -   Whether the producer should call stop on its tracks when closed
disableTrackOnPause - Whether the producer should set track.enabled = false when paused.
zeroRtpOnPause -     Whether the producer should call replaceTrack(null) when paused.
observer  -     Observer instance
 */
@Suppress("unused")
data class Producer(
    val id: String,
    val localID: String,
    var closed: Boolean = false,
    var rtpSender: RtpSender?,
    var track: MediaStreamTrack,
    val rtpParameters: LocalRtpParameters,
    val stopTracks: Boolean,
    val disableTrackOnPause: Boolean,
    val zeroRtpOnPause: Boolean,
    val appData: Map<String, Any>,
    val stream: MediaStream,
    val source: String,
    var paused: Boolean = if (disableTrackOnPause) !track.enabled else false,
    private val logger: IMediaClientLogger,
    private val handler: HandlerInterface

    ) {
    // Observer instance
    val observer: MutableSharedFlow<EmitData> = MutableSharedFlow()

    //MediaStreamTrack Kind
    val kind: MediaStreamTrackKind = track.kind ?: throw IllegalArgumentException("Required value was null.")

    // Current maxSpatialLayer in layers
    var maxSpatialLayer: Int? = null

    suspend fun close(reason: String? = null) {
        if(closed) {
            return
        }
        logger.traceLog("MEDIASOUP: Producer: close()")
        // Setting closed before the suspending steps makes any call made while the event is being
        // emitted return early at the check above.
        this.closed = true
        destroyTrack()
        // The observer has no replay, so if nothing is collecting when this is emitted, the event
        // is dropped.
        this.observer.emit(
            EmitData(type = "@close", data = (mapOf("reason" to (reason ?: "")) as Map<String, Any>))
        )
    }

    suspend fun transportClosed() {
        // Same path as close, but the reason is fixed to "transport closed" and nothing is logged
        // as an error.
        if(closed) return
        logger.traceLog("MEDIASOUP: Producer: transportClosed()")
        this.closed = true
        destroyTrack()
        this.observer.emit(
            EmitData(type = "@close" , data = (mapOf("reason" to "transport closed") as Map<String, Any>))
        )
    }

    suspend fun getStats(): RtcStatsReport? {
        return when {
            this.closed -> {
                throw Exception("closed")
            }
            else -> {
                // Stats are looked up in the handler by localID, not by the server-side id.
                handler.getSenderStats(localID)
            }
        }
    }

    suspend fun pause() {
        logger.traceLog("MEDIASOUP: Producer: pause()")
        when {
            this.closed -> {
                // Unlike getStats and replaceTrack, a closed producer makes pause log and return
                // instead of throwing.
                logger.traceError("Producer: pause() | Producer closed.")
                return
            }
            else -> {
                // The paused flag is set before any event is emitted, so observers reacting to
                // "@replacetrack" or "@pause" already see paused == true.
                this.paused = true
                when(this.disableTrackOnPause) {
                    true -> {
                        track.enabled = false
                    }
                }
                when(this.zeroRtpOnPause) {
                    true -> {
                        // This event carries no track, unlike the one emitted by resume, so
                        // collectors can tell the two cases apart by whether the "track" entry is
                        // present.
                        observer.emit(EmitData(type = "@replacetrack"))
                    }
                }
                // With zeroRtpOnPause set, collectors see "@replacetrack" first and "@pause"
                // second.
                observer.emit(
                    EmitData("@pause")
                )
            }
        }
    }

    suspend fun resume() {
        logger.traceLog("MEDIASOUP: Producer: resume()")
        when {
            this.closed -> {
                logger.traceError("Producer: resume() | Producer closed")
                return
            }
            else -> {
                paused = false
                // Mirrors pause: the track is re-enabled only when pause was the step that
                // disabled it.
                if(this.disableTrackOnPause) this.track.enabled = true
                when(this.zeroRtpOnPause) {
                    true -> {
                        // Hands the current track back, which also delivers a track that
                        // replaceTrack swapped in while paused.
                        observer.emit(EmitData(type = "@replacetrack", data = mapOf("track" to track) as Map<String, Any>))
                    }
                }
                observer.emit(EmitData("@resume"))
            }
        }
    }

    suspend fun replaceTrack(track: MediaStreamTrack) {
        logger.traceLog("MEDIASOUP: Producer: replaceTrack() $track")
        when {
            this.closed -> {
                // The incoming track is stopped, with errors ignored, so a track the caller passed
                // in is not left running after the throw.
                if (stopTracks) {
                    try {
                        track.stop()
                    } catch (error: Exception) {}
                }
                throw Exception("Closed")
            }
            // An equal track returns without stopping anything, emitting an event or starting a
            // second ended-event collector.
            track == this.track -> {
                logger.traceLog("MEDIASOUP: Producer: replaceTrack() | Same track, ignored.")
                return
            }
            else -> {
                // The sender is told of the new track unless both zeroRtpOnPause and paused hold.
                // Example: zeroRtpOnPause true, paused true means no event now, and the track
                // reaches the sender only when resume emits it.
                when(this.zeroRtpOnPause && this.paused) {
                    false -> {
                        observer.emit(EmitData(type = "@replacetrack", data = mapOf("track" to track)))
                    }
                }
                // Destroy the previous track.
                this.destroyTrack()
                // destroyTrack above runs first because it acts on this.track, so the old track is
                // the one stopped.
                this.track = track
                // Match the new track's enabled state to the paused state.
                if(this.disableTrackOnPause) {
                    // Example: disableTrackOnPause true and paused true gives the new track
                    // enabled = false.
                    when {
                        !this.paused -> {
                            track.enabled = true
                        }
                        this.paused -> {
                            track.enabled = false
                        }
                    }
                }
                // The new track's ended events are collected in the background, so
                // replaceTrack() returns at once.
                CoroutineScope(Dispatchers.Default).launch { this@Producer.handleTrack() }
            }
        }

    }

    suspend fun setMaxSpatialLayer(spatialLayer: Int) {
        when {
            this.closed -> {
                throw Exception("Closed")
            }
            // The check compares the kind's string form with "video", so an audio producer throws
            // here.
            this.kind.toString() != "video" -> {
                throw Exception("Not a video producer")
            }
            (this.maxSpatialLayer == null || spatialLayer != this.maxSpatialLayer) -> {
                // The event is emitted only when the layer changes, before the field is updated.
                // Example: calls with 1, 1, 2 emit for 1 and then for 2.
                this.observer.emit(EmitData("@setmaxspatiallayer", data = mapOf("spatialLayer" to spatialLayer)))
                this.maxSpatialLayer = spatialLayer
            }
        }
    }

    suspend fun setRtpEncodingParameters(params: RtpEncodingParameters) {
        when {
            this.closed -> {
                throw Exception("Closed")
            }
            params == null -> {
                throw Exception("Invalid params")
            }
            else -> {
                this.observer.emit(
                    EmitData(type = "@setrtpencodingparameters", data = mapOf("params" to params))
                )
            }
        }
    }

    private suspend fun onTrackEnded() {
        logger.traceLog("MEDIASOUP: Producer: track ended event")
        // This event has no data; collectors read the ended track from the producer itself.
        this.observer.emit(EmitData("@trackended"))
    }

    // Suspends while collecting the track's ended events
    private suspend fun handleTrack() {
        // collectLatest cancels a still-running onTrackEnded if another ended event arrives.
        track.onEnded.collectLatest {
            onTrackEnded()
        }
    }

    private suspend fun destroyTrack() {
        try {
            when(this.stopTracks) {
                // Stop errors are swallowed so close, transportClosed and replaceTrack continue
                // with their event regardless.
                true -> track.stop()
            }
        } catch (error: Exception) {

        }
    }

    // Equality covers kind and maxSpatialLayer but not logger and handler
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Producers compare by value rather than identity, and mutable fields such as closed,
        // paused, track and maxSpatialLayer are included, so equality changes as state changes.
        return other is Producer && other.id == id
                && other.localID == localID && other.closed == closed
                && other.rtpSender == rtpSender
                && other.track == track && other.kind == kind
                && other.rtpParameters == rtpParameters
                && other.paused == paused
                && other.maxSpatialLayer == maxSpatialLayer
                && other.stopTracks == stopTracks
                && other.disableTrackOnPause == disableTrackOnPause
                && other.zeroRtpOnPause == zeroRtpOnPause
                && other.appData == appData
                && other.stream == stream
                && other.source == source
    }

    override fun hashCode(): Int {
        // The hash XORs the same fields that equals compares, so equal producers hash the same; it
        // shifts whenever a mutable field changes.
        return id.hashCode() xor localID.hashCode() xor closed.hashCode() xor
                (rtpSender?.hashCode() ?: 0) xor track.hashCode() xor kind.hashCode() xor
                rtpParameters.hashCode() xor paused.hashCode() xor
                (maxSpatialLayer?.hashCode() ?: 0) xor stopTracks.hashCode() xor
                disableTrackOnPause.hashCode() xor zeroRtpOnPause.hashCode() xor appData.hashCode() xor
                stream.hashCode() xor source.hashCode()
    }


}
