/*
 * Turns a consumer track event into a CfConsumer and reports the result through deferredConsumer.
 * On success it records the track's transceiver and receiver in the handler under the event's mid,
 * stores and counts the consumer, hands it to _handleConsumer, emits NewConsumer and completes the
 * deferred. An ended track or any thrown exception instead completes the deferred exceptionally
 * with the exception supplied by the caller. timeoutTimer is cancelled on each exit path once the
 * deferred is settled.
 */
package io.evbenor.media.cloudflare

import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents
import io.evbenor.media.hive.ConsumerTrackEvent
import io.evbenor.media.hive.HiveConsumerCreationTaskException
import io.evbenor.media.hive.HiveConsumerCreationTaskOptions
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.readyState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * Builds a CfConsumer for an incoming consumer track and resolves [deferredConsumer];
 * an already ended track or an error fails it with [exception].
 */
private suspend fun CfTransport.consumeHandler(
    event: ConsumerTrackEvent,
    timeoutTimer: Job,
    deferredConsumer: CompletableDeferred<CfConsumer>,
    exception: HiveConsumerCreationTaskException,
    options: HiveConsumerCreationTaskOptions,
    sessionDescription: SessionDescription
) {
    try {
        // A null track does not match here and goes on to the track!! below, which throws and
        // reaches the catch.
        if (event.track?.readyState is MediaStreamTrackState.Ended) {
            timeoutTimer.cancel()
            deferredConsumer.completeExceptionally(exception)
            return
        }

        // The mid is the key in both handler maps and also becomes the consumer's local id.
        val consumerLocalId = event.mid
        // If the event has no transceiver, !! throws here before anything is stored, so the caller
        // gets the supplied exception.
        _handler.mapMidTransceiver[consumerLocalId] = event.transceiver!!
        _handler.mapMidReceiver[consumerLocalId] = event.receiver
        event.track!!.enabled = true

        val consumer = CfConsumer(
            CfInternalConsumerOptions(
                options.consumerId,
                options.producerId,
                options.producingPeerId,
                options.producingTransportId,
                event.track.kind,
                options.paused,
                options.mimeType,
                options.appData,
                sessionDescription,
                consumerLocalId,
                _handler,
                event.track,
                true,
                getConsumerSsrc(event.track)
            ),
            coroutineScope,
            logger
        )

        // Keyed by the server consumerId, so a repeated id replaces the earlier consumer in the
        // map, while the counter still goes up.
        _consumers[options.consumerId] = consumer
        consumerCounter += 1
        _handleConsumer(consumer, coroutineScope)

        logger.traceLog(
            "DyteMediaClient: CfTransport: Consumer created for producerId = ${options.producerId}" +
                " trackId = ${options.trackId}" +
                " producingPeerId = ${options.producingPeerId} + kind = ${options.kind}"
        )

        // The deferred is completed only after this emit returns.
        observer.emit(SfuMediaEmitData(SfuMediaEvents.NewConsumer(consumer)))
        timeoutTimer.cancel()
        deferredConsumer.complete(consumer)
    } catch (error: Exception) {
        // The real error is only logged; the caller always receives the prebuilt exception passed
        // in.
        logger.traceLog("ConsumerDebug: Error while creating consumer: $error")
        timeoutTimer.cancel()
        deferredConsumer.completeExceptionally(exception)
    }
}
