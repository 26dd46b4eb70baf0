/*
 * Resolves a pending consumer creation from a track event. On success it registers the
 * transceiver, builds and stores a HiveConsumer, hands it to the transport, announces it as
 * "newconsumer" and completes the deferred with it. An ended track, or any exception thrown along
 * the way, instead fails the deferred with the preset exception. Every exit cancels the timeout
 * job first.
 */
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.readyState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

internal class ConsumerTrackEventHandler(
	private val timeoutTimer: Job,
	private val deferredConsumer: CompletableDeferred<HiveConsumer>,
	private val exception: HiveConsumerCreationTaskException,
	private val transport: HiveTransport,
	private val options: HiveConsumerCreationTaskOptions
) {
	suspend operator fun invoke(event: ConsumerTrackEvent) {
		try {
			// An ended track fails creation at once rather than leaving the caller waiting for the
			// timer.
			if (event.track?.readyState is MediaStreamTrackState.Ended) {
				timeoutTimer.cancel()
				deferredConsumer.completeExceptionally(exception)
				return
			}

			// A null transceiver or track throws here or below and falls to the catch, which fails
			// the deferred.
			transport._handler.mapMidTransceiver[event.transceiver!!.mid] = event.transceiver!!

			val consumer = HiveConsumer(
				HiveInternalConsumerOptions(
					id = options.consumerId,
					localId = event.transceiver!!.mid,
					track = event.track,
					kind = event.track!!.kind,
					paused = options.paused,
					producerId = options.producerId,
					producingPeerId = options.producingPeerId,
					appData = options.appData,
					handler = transport._handler,
					ssrc = transport.getConsumerSsrc(event.track)
				),
				transport.coroutineScope, transport.logger
			)

			transport._consumers[options.consumerId] = consumer
			transport._handleConsumer(
				consumer,
				transport.coroutineScope
			)
			transport.logger.traceLog("DyteMediaClient: HiveTransport: Consumer created for producerId = ${options.producerId} trackId = ${options.trackId} producingPeerId = ${options.producingPeerId} + kind = ${options.kind}")
			transport.observer.emit(HiveEmitData("newconsumer", consumer))
			// The timer is stopped before completing, as on every other exit.
			timeoutTimer.cancel()
			deferredConsumer.complete(consumer)
		} catch (e: Exception) {
			transport.logger.traceLog("ConsumerDebug: Error while creating consumer: $e")
			timeoutTimer.cancel()
			deferredConsumer.completeExceptionally(exception)
		}
	}
}
