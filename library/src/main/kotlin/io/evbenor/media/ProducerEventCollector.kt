/*
 * Carries out a producer's requests, emitted on its observer flow, against the transport's
 * handler. Track replacement, encoding parameter changes and spatial layer limits arrive with
 * callback and errback functions in the event data. For each of these, the handler is called with
 * the producer's local ID and the outcome is reported through those functions. A "@close" event
 * unregisters the producer, stops sending under the transport mutex unless the transport is
 * closed, and announces "producerClose" on the transport's observer.
 */
package io.evbenor.media

import io.evbenor.media.handlers.ReplaceTrackOptions
import io.evbenor.media.handlers.SetMaxSpatialLayerOptions
import io.evbenor.media.handlers.SetRtpEncodingParametersOptions
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.RtpEncodingParameters
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class ProducerEventCollector(
    private val transport: Transport,
    private val producer: Producer
) :
    FlowCollector<EmitData> {
    override suspend fun emit(event: EmitData) {
        when (event.name) {
            "@replacetrack" -> {
                // These are nullable casts, so a missing track, callback or errback yields null
                // rather than failing.
                val track = event.data?.get("track") as MediaStreamTrack?
                val callback = event.data?.get("callback") as ((Any?) -> Unit)?
                val errback = event.data?.get("errback") as ((String) -> Unit)?
                transport.dispatcher.run {
                    try {
                        transport._handler?.replaceTrack(
                            ReplaceTrackOptions(
                                producer.localID,
                                track
                            )
                        )
                        // The callback gets the event name and still runs when no handler is set,
                        // because the safe call then skips the handler.
                        callback?.invoke(event.name)
                    } catch (e: Error) {
                        // Only Error subclasses are caught here, and they reach errback in their
                        // string form.
                        errback?.invoke(e.toString())
                    }
                }
            }

            "@setrtpencodingparameters" -> {
                // This is a non-null cast, so missing params throw here, before any callback or
                // errback can run.
                val params = event.data?.get("params") as RtpEncodingParameters
                val callback = event.data?.get("callback") as ((Any?) -> Unit)?
                val errback = event.data?.get("errback") as ((String) -> Unit)?
                transport.dispatcher.run {
                    try {
                        transport._handler?.setRtpEncodingParameters(
                            SetRtpEncodingParametersOptions(
                                producer.localID,
                                params
                            )
                        )
                        callback?.invoke(event.name)
                    } catch (e: Error) {
                        errback?.invoke(e.toString())
                    }
                }
                transport.logger.traceLog("MEDIASOUP: Transport: producer @setrtpencodingparameters event")
            }

            "@setmaxspatiallayer" -> {
                // As with params, a missing spatialLayer throws at this cast before the handler is
                // called.
                val spatialLayer = event.data?.get("spatialLayer") as Int
                val callback = event.data?.get("callback") as ((Any?) -> Unit)?
                val errback = event.data?.get("errback") as ((String) -> Unit)?
                transport.dispatcher.run {
                    try {
                        transport._handler?.setMaxSpatialLayers(
                            SetMaxSpatialLayerOptions(
                                producer.localID,
                                spatialLayer
                            )
                        )
                        callback?.invoke(event.name)
                    } catch (e: Error) {
                        errback?.invoke(e.toString())
                    }
                }
                transport.logger.traceLog("MEDIASOUP: Transport: producer @setmaxspatiallayer event")
            }

            "@close" -> {
                transport._producers.remove(producer.id)

                // After removal, a closed transport skips both the handler call and the
                // producerClose notice.
                if (transport._closed)
                    return

                // Holding the mutex keeps stopSending from overlapping with other holders of
                // transportMutex.
                transport.transportMutex.withLock {
                    try {
                        // The optional reason string from the event data is forwarded to the
                        // handler.
                        transport._handler?.stopSending(producer.localID, event.data?.get("reason") as String?)
                    } catch (error: Error) {
                        transport.logger.traceWarning("Transport: producer.close() failed: $error")
                    }
                }
                // This is emitted even when stopSending failed, since that failure is only logged.
                transport.observer.emit(
                    EmitData(
                        "producerClose", mapOf(
                            "producerId" to producer.id
                        )
                    )
                )
            }
        }
    }
}
