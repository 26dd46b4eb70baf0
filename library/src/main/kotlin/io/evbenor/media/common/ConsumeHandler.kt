/*
 * Turns a consumer track event into a MediaConsumer and settles the deferred waiting for it. If
 * the track has already ended, it fails the deferred with the preset exception. Otherwise it
 * stores the event's transceiver and receiver in the transport handler's maps under the mid. It
 * then builds the consumer from the creation options plus track data, registers it on the
 * transport, emits NewConsumer and completes the deferred. Every exit path cancels the timeout
 * timer before settling the deferred.
 */
package io.evbenor.media.common

import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.readyState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

class ConsumeHandler(
    private val timeoutTimer: Job,
    private val deferredConsumer: CompletableDeferred<MediaConsumer>,
    private val exception: HiveConsumerCreationTaskException,
    private val mediaTransport: MediaTransport,
    private val options: MediaConsumerCreationTaskOptions,
) {
    suspend operator fun invoke(event: ConsumerTrackEvent) {
        try {
            // A null track skips this check, but the later non-null assertion on the track then
            // throws and is handled by the catch.
            event.track?.readyState?.let { state ->
                if (state is MediaStreamTrackState.Ended) {
                    timeoutTimer.cancel()
                    deferredConsumer.completeExceptionally(
                        exception,
                    )
                    return
                }
            }

            // The mid is both the consumer's local id and the key into both handler maps.
            val consumerLocalId = event.mid

            // A missing transceiver throws here, before anything is registered, and the deferred
            // fails.
            mediaTransport._handler.mapMidTransceiver[consumerLocalId] = event.transceiver!!
            mediaTransport._handler.mapMidReceiver[consumerLocalId] = event.receiver
            event.track!!.enabled = true

            val consumer = MediaConsumer(
                options = MediaInternalConsumerOptions(
                    id = options.consumerId,
                    producerId = options.producerId,
                    producingPeerId = options.producingPeerId,
                    producingTransportId = options.producingTransportId,
                    kind = event.track!!.kind,
                    paused = options.paused,
                    mimeType = options.mimeType,
                    appData = options.appData,
                    localId = consumerLocalId,
                    handler = mediaTransport._handler,
                    track = event.track,
                    ssrc = mediaTransport.getConsumerSsrc(event.track),

                    ),
                coroutineScope = mediaTransport.coroutineScope,
                logger = mediaTransport.logger,
            )
            // The consumer is keyed by the server-side consumerId, not the mid, and the counter is
            // bumped together with the insertion.
            mediaTransport._consumers[options.consumerId] = consumer
            mediaTransport.consumerCounter++
            mediaTransport._handleConsumer(consumer, mediaTransport.coroutineScope)

            mediaTransport.logger.traceLog(
                "DyteMediaClient: MediaTransport - ${mediaTransport.sfu.name}: Consumer " +
                        "created for producerId = ${options.producerId}" +
                        " trackId = ${options.trackId} " +
                        "producingPeerId = ${options.producingPeerId} + kind = ${options.kind}",
            )

            mediaTransport.observer.emit(
                SfuMediaEmitData(
                    event = SfuMediaEvents.NewConsumer(consumer),
                ),
            )
            // The timer is cancelled before completion so that the timeout job stops once a
            // consumer exists.
            timeoutTimer.cancel()
            deferredConsumer.complete(
                consumer,
            )
        } catch (error: Exception) {
            // Any failure while building fails the deferred with the preset exception. The cause is
            // only logged.
            mediaTransport.logger.traceLog("ConsumerDebug: Error while creating consumer: $error")
            timeoutTimer.cancel()
            deferredConsumer.completeExceptionally(
                exception,
            )
        }
    }
}
