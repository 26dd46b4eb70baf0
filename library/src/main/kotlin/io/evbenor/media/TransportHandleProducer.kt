/*
 * Relays a producer's observer events to the transport's handler. The replace-track,
 * encoding-parameter and spatial-layer events read their arguments from the event data and call
 * the handler within dispatcher. They report success through callback, passing the event name, or
 * report a caught Error through errback, passing its text. On "@close" the producer is removed,
 * sending is stopped under transportMutex unless the transport is closed, and "producerClose" is
 * emitted on the transport's observer.
 */
package io.evbenor.media

import io.evbenor.media.handlers.ReplaceTrackOptions
import io.evbenor.media.handlers.SetMaxSpatialLayerOptions
import io.evbenor.media.handlers.SetRtpEncodingParametersOptions
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.RtpEncodingParameters
import kotlinx.coroutines.sync.withLock

/**
 * Suspends for as long as producer.observer emits; events with any other name are ignored.
 */
internal suspend fun Transport.handleProducerEvents(producer: Producer) {
    producer.observer.collect {
        when (it.name) {
            "@replacetrack" -> {
                // Casts run before the try, so a mistyped entry throws out of collect without
                // calling errback; a missing track, callback or errback is null.
                val track = it.data?.get("track") as MediaStreamTrack?
                val callback = it.data?.get("callback") as ((data: Any?) -> Unit)?
                val errback = it.data?.get("errback") as ((data: String) -> Unit)?
                with(dispatcher) {
                    try {
                        _handler?.replaceTrack(
                            ReplaceTrackOptions(producer.localID, track),
                        )

                        // The callback receives the event name, such as "@replacetrack", not a
                        // result from the handler.
                        callback?.invoke(it.name)
                    } catch (error: Error) {
                        errback?.invoke(error.toString())
                    }
                }
            }

            "@setrtpencodingparameters" -> {
                // This is a non-null cast, so a missing "params" entry throws here, before the
                // try, and errback is never called.
                val params = it.data?.get("params") as RtpEncodingParameters
                val callback = it.data?.get("callback") as ((data: Any?) -> Unit)?
                val errback = it.data?.get("errback") as ((data: String) -> Unit)?

                with(dispatcher) {
                    try {
                        _handler?.setRtpEncodingParameters(
                            SetRtpEncodingParametersOptions(producer.localID, params),
                        )
                        callback?.invoke(it.name)
                    } catch (error: Error) {
                        errback?.invoke(error.toString())
                    }
                }

                logger.traceLog("MEDIASOUP: Transport: producer @setrtpencodingparameters event")
            }

            "@setmaxspatiallayer" -> {
                // A missing or non-Int "spatialLayer" throws before the try, so errback is
                // skipped.
                val spatialLayer = it.data?.get("spatialLayer") as Int
                val callback = it.data?.get("callback") as ((data: Any?) -> Unit)?
                val errback = it.data?.get("errback") as ((data: String) -> Unit)?


                with(dispatcher) {
                    try {
                        _handler?.setMaxSpatialLayers(
                            SetMaxSpatialLayerOptions(producer.localID, spatialLayer),
                        )
                        callback?.invoke(it.name)
                    } catch (error: Error) {
                        errback?.invoke(error.toString())
                    }
                }

                logger.traceLog("MEDIASOUP: Transport: producer @setmaxspatiallayer event")

            }

            "@close" -> {
                _producers.remove(producer.id)
                // This leaves only the current event, and collection goes on; no "producerClose"
                // is emitted.
                if (_closed) return@collect
                transportMutex.withLock {
                    try {
                        _handler?.stopSending(
                            producer.localID,
                            it.data?.get("reason") as String?,
                        )
                    } catch (error: Error) {
                        // The failure is only logged, so "producerClose" is still emitted below.
                        logger.traceWarning("Transport: producer.close() failed: $error")
                    }
                }

                // Other transport listeners learn of the close only through this event, keyed by
                // "producerId".
                observer.emit(EmitData(name = "producerClose", data = mapOf("producerId" to producer.id)))
            }
        }
    }
}
