/*
 * Creates Hive transports for a media device and announces each one. createTransport turns the
 * caller's options into internal transport options with a new random id. It builds the transport
 * on the device's coroutine scope and logger, then emits a NewTransport event on observer before
 * it returns the transport.
 */
package io.evbenor.media.hive

import io.evbenor.media.common.MediaDevice
import io.evbenor.media.common.MediaDeviceOptions
import io.evbenor.media.common.MediaTransportOptions
import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.UUIDUtils
import io.evbenor.webrtc.RtpTransceiverDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

class HiveDevice(
    options: MediaDeviceOptions,
    coroutineScope: CoroutineScope,
    logger: IMediaClientLogger,
) : MediaDevice<HiveTransport>(options, coroutineScope, logger) {
    /**
     * Built with no replay or buffer, so a collector that subscribes later never sees earlier
     * events, and emit waits for the collectors that are active.
     */
    val observer = MutableSharedFlow<SfuMediaEmitData>()

    override suspend fun createTransport(
        options: MediaTransportOptions,
        direction: RtpTransceiverDirection,
    ): HiveTransport {
        logger.traceLog("DyteMediaClient: Hive: Creating ${direction.name} transport with options: $options")
        // The non-null assertion on iceServers throws if the options have none, before any
        // transport is built or any event is sent.
        val internalProducerOptions = MediaInternalTransportOptions(
            UUIDUtils.random,
            direction,
            handlerFactory,
            options.iceServers!!,
            options.iceTransportPolicy,
            options.additionalSettings,
            options.proprietaryConstraints,
            options.appData,
        )

        val hiveTransport = HiveTransport(
            internalProducerOptions,
            coroutineScope,
            logger,
        )

        // The event carries the device itself, not the new transport
        val data = SfuMediaEmitData(
            SfuMediaEvents.NewTransport(this),
        )
        // Because this emit suspends before the return, the caller gets the transport only after
        // the active collectors have taken the event.
        observer.emit(data)

        return hiveTransport
    }
}
