/*
 * Turns the track event for one consume request into a MediaConsumer and settles the deferred the
 * requester is waiting on. An ended track fails the deferred with the supplied exception. Any
 * exception thrown while building the consumer does the same, including a null track or
 * transceiver hitting a !!, and both cases cancel the timeout timer first. On success the event's
 * transceiver and receiver are stored under its mid, and the consumer is registered and counted on
 * the transport. It is then announced on the observer as NewConsumer, after which the timer is
 * cancelled and the deferred completed.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.readyState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

internal class ConsumerCreationConsumeHandler(
    private val timeoutTimer: Job,
    private val deferredConsumer: CompletableDeferred<MediaConsumer>,
    private val exception: HiveConsumerCreationTaskException,
    private val transport: MediaTransport,
    private val options: MediaConsumerCreationTaskOptions
) {
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    suspend operator fun invoke(event: ConsumerTrackEvent) {
        try {
            val track =  event.track
            // An ended track cannot back a consumer, so the request fails at once instead of
            // waiting for the timer.
            if (track?.readyState is MediaStreamTrackState.Ended){
                timeoutTimer.cancel()
                deferredConsumer.completeExceptionally(exception)
                return
            }

            // The mid serves as the consumer's local id and keys both handler maps, so later
            // lookups by mid find this transceiver and receiver.
            val consumerLocalId = event.mid
            transport._handler.mapMidTransceiver.put(consumerLocalId, event.transceiver!!)
            transport._handler.mapMidReceiver.put(consumerLocalId, event.receiver)
            track!!.enabled = true
            val consumer = MediaConsumer(
                MediaInternalConsumerOptions(
                    id = options.consumerId,

                    producerId = options.producerId,
                    producingPeerId = options.producingPeerId,
                    producingTransportId = options.producingTransportId,
                    kind = track.kind,

                    paused = options.paused,
                    mimeType = options.mimeType,
                    appData = options.appData,
                    localId = consumerLocalId,
                    handler = transport._handler,
                    track = track,
                    ssrc = transport.getConsumerSsrc(track)
                ),
                coroutineScope = transport.coroutineScope,
                logger = transport.logger
            )

            transport._consumers[options.consumerId] = consumer
            transport.consumerCounter++
            transport._handleConsumer(consumer, transport.coroutineScope)

            transport.logger.traceLog(
                "DyteMediaClient: MediaTransport - ${transport.sfu.name}: " +
                        "Consumer created for producerId = ${options.producerId} " +
                        "trackId = ${options.trackId} " +
                        "producingPeerId = ${options.producingPeerId} + kind = ${options.kind}"
            )

            transport.observer.emit(
                SfuMediaEmitData(SfuMediaEvents.NewConsumer(consumer))
            )
            // Cancelling the timer stops it from running on after the deferred has been resolved
            // here.
            timeoutTimer.cancel()
            deferredConsumer.complete(consumer)
        }catch (error: Exception){
            // Handle errors
            transport.logger.traceLog("ConsumerDebug: Error while creating consumer: $error")

            timeoutTimer.cancel()
            deferredConsumer.completeExceptionally(exception)
        }
    }
}
