/*
 * Wraps one outgoing media track and its sender. Each state change is published as an EmitData
 * event on observer, for collectors elsewhere to act on. A background coroutine, restarted on
 * every track swap, turns the track's ended signal into @trackended. Pause, resume and replacement
 * keep paused, track.enabled and the @replacetrack events consistent with each other. Once closed
 * or transportClosed sets closed, pause and resume only log, while the other mutators throw.
 */
package io.evbenor.media

import io.evbenor.media.common.REASON_TRANSPORT_CLOSED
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Producer.
 * \@emits {reason: String} @close
 * \@emits @trackended
 * \@emits {track: MediaStreamTrack} @replacetrack
 * \@emits {spatialLayer: Int} @setmaxspatiallayer
 * \@emits {params: RtpEncodingParameters} @setrtpencodingparameters
 * \@emits @pause
 * \@emits @resume
 */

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
    /**
     * With the default no-replay, no-buffer setup, an emit made with no collector is dropped, and
     * an emit made with collectors suspends until each one has received it.
     */
    val observer = MutableSharedFlow<EmitData>()
    /**
     * Holds the coroutine watching the current track's ended signal, so replaceTrack can cancel it
     * before switching tracks.
     */
    private var trackListener: Job? = null

    /**
     * Runs before kind and maxSpatialLayer are initialised, because initialisers run in
     * declaration order; handleTrack only touches track, which is already set.
     */
    init {
        handleTrack()
    }

    /**
     * Fixed from the first track and never updated by replaceTrack.
     */
    val kind: MediaStreamTrackKind = track.kind ?: throw IllegalArgumentException("Required value was null.")
    /**
     * Stays null until setMaxSpatialLayer first runs, so the first call always emits.
     */
    var maxSpatialLayer: Int? = null

    /**
     * Idempotent: a second call returns at once, and a null reason is sent as an empty string.
     */
    suspend fun close(reason: String? = null) {
        if (closed) return

        logger.traceLog("MEDIASOUP: Producer: close()")

        closed = true
        destroyTrack()

        observer.emit(EmitData("@close", mapOf("reason" to (reason ?: ""))))
    }

    /**
     * Transport was closed.
     */
    suspend fun transportClosed() {
        // Same as close, except for the fixed transport-closed reason.
        if (closed) return

        logger.traceLog("MEDIASOUP: Producer: transportClosed()")

        closed = true
        destroyTrack()

        observer.emit(EmitData("@close", mapOf("reason" to REASON_TRANSPORT_CLOSED)))
    }

    /**
     * Get associated RTCRtpSender stats.
     */
    @Throws(Exception::class)
    suspend fun getStats(): RtcStatsReport? {
        // Unlike pause and resume, a closed producer throws here instead of only logging.
        if (closed) throw Exception("closed")
        return handler.getSenderStats(localId = localID)
    }

    /**
     * Pauses sending media.
     */
    suspend fun pause() {
        logger.traceLog("MEDIASOUP: Producer: pause()")

        if (closed) {
            logger.traceError("Producer: pause() | Producer closed.")
            return
        }

        paused = true
        if (disableTrackOnPause) track.enabled = false
        // Sent without a "track" entry, so listeners receive no new track while paused.
        if (zeroRtpOnPause) observer.emit(EmitData("@replacetrack"))

        observer.emit(EmitData("@pause"))
    }

    /**
     * Resumes sending media.
     */
    suspend fun resume() {
        logger.traceLog("MEDIASOUP: Producer: resume()")

        if (closed) {
            logger.traceError("Producer: resume() | Producer closed")
            return
        }

        paused = false
        if (disableTrackOnPause) track.enabled = true
        // Gives listeners the current track again, undoing the trackless @replacetrack sent by
        // pause.
        if (zeroRtpOnPause) observer.emit(EmitData("@replacetrack", mapOf("track" to track)))

        observer.emit(EmitData("@resume"))
    }

    /**
     * Replaces the current track, keeping sender.
     */
    suspend fun replaceTrack(track: MediaStreamTrack) {
        logger.traceLog("MEDIASOUP: Producer: replaceTrack() $track")

        if (closed) {
            // The incoming track is stopped even though it is refused, but only when stopTracks is
            // set; a failing stop is ignored.
            if (stopTracks) {
                try {
                    track.stop()
                } catch (error: Exception) {
                }
            }

            throw Exception("Closed")
        } else if (track == this.track) {
            logger.traceLog("MEDIASOUP: Producer: replaceTrack() | Same track, ignored.")

            return
        }

        // Listeners get the new track unless it is held back while paused with zeroRtpOnPause.
        if (zeroRtpOnPause && paused) {
            // Do nothing.
        } else {
            observer.emit(EmitData("@replacetrack", mapOf("track" to track)))
        }

        // The listener is cancelled before the old track is stopped, so that track's ended events
        // are no longer collected.
        trackListener?.cancel()
        destroyTrack()
        this.track = track
        // Makes the new track's enabled flag match the paused state, as pause and resume would
        // have set it.
        if (disableTrackOnPause) {
            if (!paused) {
                track.enabled = true
            } else if (paused) {
                track.enabled = false
            }
        }
        // Starts watching the new track's ended signal.
        handleTrack()
    }

    /**
     * Sets the max spatial layer to be produced.
     */
    suspend fun setMaxSpatialLayer(spatialLayer: Int) {
        if (closed) {
            throw Exception("Closed")
        } else if (kind != MediaStreamTrackKind.Video) {
            throw Exception("Not a video producer")
        }

        // Emits only on change: with 2 stored, a call with 2 does nothing, while a call with 1
        // emits and stores 1.
        if (maxSpatialLayer == null || spatialLayer != maxSpatialLayer) {
            observer.emit(EmitData("@setmaxspatiallayer", mapOf("spatialLayer" to spatialLayer)))
            maxSpatialLayer = spatialLayer
        }
    }

    /**
     * Sets the RTP encoding parameters to be produced.
     */
    suspend fun setRtpEncodingParameters(params: RtpEncodingParameters) {
        if (closed) {
            throw Exception("Closed")
        } else if (params == null) {
            throw Exception("Invalid params")
        }

        observer.emit(EmitData("@setrtpencodingparameters", mapOf("params" to params)))
    }

    private suspend fun onTrackEnded() {
        logger.traceLog("MEDIASOUP: Producer: track ended event")

        observer.emit(EmitData("@trackended"))
    }

    private fun handleTrack() {
        // Each call opens a fresh scope on Dispatchers.Default; only the returned Job links it
        // back to this producer.
        trackListener = CoroutineScope(Dispatchers.Default).launch {
            track.onEnded.collectLatest {
                onTrackEnded()
            }
        }
    }

    /**
     * Stops the track only when stopTracks is set, and swallows any exception from stop.
     */
    private suspend fun destroyTrack() {
        try {
            if (stopTracks) track.stop()
        } catch (error: Exception) {
        }
    }


    /**
     * Compares the mutable fields closed, paused, track, rtpSender and maxSpatialLayer, so two
     * producers can stop being equal after pause, close or replaceTrack. The observer, logger and
     * handler are left out.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        return other is Producer && other.id == this.id && other.localID == this.localID && other.closed == this.closed && other.rtpSender == this.rtpSender && other.track == this.track && other.kind == this.kind && other.rtpParameters == this.rtpParameters && other.paused == this.paused && other.maxSpatialLayer == this.maxSpatialLayer && other.stopTracks == this.stopTracks && other.disableTrackOnPause == this.disableTrackOnPause && other.zeroRtpOnPause == this.zeroRtpOnPause && other.appData == this.appData && other.stream == this.stream && other.source == this.source
    }

    override fun hashCode(): Int {
        // XORs the hashes of exactly the fields equals compares, keeping the two consistent. The
        // result changes whenever any of those mutable fields change.
        var hashcode = 0
        hashcode = hashcode.xor(id.hashCode())
        hashcode = hashcode.xor(localID.hashCode())
        hashcode = hashcode.xor(closed.hashCode())
        hashcode = hashcode.xor(rtpSender.hashCode())
        hashcode = hashcode.xor(track.hashCode())
        hashcode = hashcode.xor(kind.hashCode())
        hashcode = hashcode.xor(rtpParameters.hashCode())
        hashcode = hashcode.xor(paused.hashCode())
        hashcode = hashcode.xor(maxSpatialLayer.hashCode())
        hashcode = hashcode.xor(stopTracks.hashCode())
        hashcode = hashcode.xor(disableTrackOnPause.hashCode())
        hashcode = hashcode.xor(zeroRtpOnPause.hashCode())
        hashcode = hashcode.xor(appData.hashCode())
        hashcode = hashcode.xor(stream.hashCode())
        hashcode = hashcode.xor(source.hashCode())
        return hashcode
    }
}
