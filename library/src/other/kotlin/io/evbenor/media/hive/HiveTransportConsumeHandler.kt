/*
 * Finishes one pending consumer creation when its consumer track event arrives. An ended track, or
 * any exception while wiring the receiver, building the HiveConsumer or emitting NewConsumer,
 * cancels the timeout job and fails the deferred with the supplied exception. On success the
 * consumer is stored in the transport, counted, passed to _handleConsumer and announced on the
 * observer. Only after that are the timer cancelled and the deferred completed with the consumer.
 */
package io.evbenor.media.hive

import io.evbenor.media.common.MediaInternalConsumerOptions
import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.getReadyState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

internal class HiveTransportConsumeHandler(
    private val timeoutTimer: Job,
    private val deferredConsumer: CompletableDeferred<HiveConsumer>,
    private val exception: HiveConsumerCreationTaskException,
    private val transport: HiveTransport,
    private val options: HiveConsumerCreationTaskOptions,
) : suspend (ConsumerTrackEvent) -> Unit {
    override suspend fun invoke(event: ConsumerTrackEvent) {
        val consumer: HiveConsumer
        try {
            // An already ended track cannot be consumed, so creation fails at once. A null track
            // passes this check and instead fails at the non-null assertions below, which the
            // catch turns into the same failure.
            if (event.track?.getReadyState() is MediaStreamTrackState.Ended) {
                timeoutTimer.cancel()
                deferredConsumer.completeExceptionally(exception)
                return
            }

            val consumerLocalId = event.mid

            // The mid serves as the consumer's local id and keys both handler maps, so later
            // lookups by local id reach this transceiver and receiver.
            transport._handler.mapMidTransceiver[consumerLocalId] = event.transceiver!!
            transport._handler.mapMidReceiver[consumerLocalId] = event.receiver

            // The received track is enabled before the consumer wraps it.
            event.track!!.enabled = true

            consumer =
                HiveConsumer(
                    MediaInternalConsumerOptions(
                        options.consumerId,
                        options.producerId,
                        options.producingPeerId,
                        options.producingTransportId,
                        event.track!!.kind,
                        options.paused,
                        options.mimeType,
                        options.appData,
                        consumerLocalId,
                        transport._handler,
                        event.track,
                        true,
                        transport.getConsumerSsrc(event.track),
                    ),
                    coroutineScope = transport.coroutineScope,
                    logger = transport.logger,
                )

            // The consumer is stored under its server consumer id before NewConsumer is emitted,
            // so it is already in _consumers when that event goes out.
            transport._consumers[options.consumerId] = consumer
            transport.consumerCounter++
            transport._handleConsumer(consumer, transport.coroutineScope)
            transport.logger.traceLog(
                "DyteMediaClient: HiveTransport: " +
                    "Consumer created for producerId = ${options.producerId} trackId = ${options.trackId} " +
                    "producingPeerId = ${options.producingPeerId} " +
                    "+ kind = ${options.kind}",
            )

            transport.observer.emit(SfuMediaEmitData(SfuMediaEvents.NewConsumer(consumer)))
        } catch (error: Exception) {
            transport.logger.traceLog("ConsumerDebug: Error while creating consumer: $error")
            timeoutTimer.cancel()
            deferredConsumer.completeExceptionally(exception)
            return
        }

        // Completion sits outside the first try, so an error here has its own handling.
        // CompletableDeferred.complete returns false rather than throwing when the deferred is
        // already completed.
        try {
            timeoutTimer.cancel()
            deferredConsumer.complete(consumer)
        } catch (error: Exception) {
            transport.logger.traceLog("ConsumerDebug: Error while creating consumer: $error")
            timeoutTimer.cancel()
            deferredConsumer.completeExceptionally(exception)
            return
        }
    }
}
