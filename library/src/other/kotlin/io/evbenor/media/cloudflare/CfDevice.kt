/*
 * Creates transports for a Cloudflare media device. createTransport builds internal options with a
 * fresh random id and this device's handlerFactory, then wraps them in a CfTransport that shares
 * the device's coroutine scope and logger. Finally it announces the new transport on observer.
 */
package io.evbenor.media.cloudflare

import io.evbenor.media.common.MediaDevice
import io.evbenor.media.common.MediaDeviceOptions
import io.evbenor.media.common.MediaTransportOptions
import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents
import io.evbenor.media.hive.MediaInternalTransportOptions
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.UUIDUtils
import io.evbenor.webrtc.RtpTransceiverDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class CfDevice(
    options: MediaDeviceOptions,
    coroutineScope: CoroutineScope,
    logger: IMediaClientLogger,
) : MediaDevice<CfTransport>(options, coroutineScope, logger) {
    /**
     * Shared flow with no replay. Collectors see only the NewTransport events emitted after they
     * subscribe. emit suspends until current subscribers take the value, and returns at once if
     * there are none.
     */
    val observer = MutableSharedFlow<SfuMediaEmitData>()

    override suspend fun createTransport(
        options: MediaTransportOptions,
        direction: RtpTransceiverDirection,
    ): CfTransport {
        logger.traceLog("DyteMediaClient: Cloudflare: Creating ${direction.name} transport with options: $options")
        // iceServers is required: if it is null, the !! throws NullPointerException before any
        // transport is built. The other fields are passed through unchanged.
        val transportOptions =
            MediaInternalTransportOptions(
                id = UUIDUtils.getRandom(),
                direction = direction,
                handlerFactory = handlerFactory,
                iceServers = options.iceServers!!,
                iceTransportPolicy = options.iceTransportPolicy,
                additionalSettings = options.additionalSettings,
                proprietaryConstraints = options.proprietaryConstraints,
                appData = options.appData,
            )

        // The event is emitted after the transport is constructed, and createTransport returns the
        // transport only once emit completes.
        return CfTransport(transportOptions, coroutineScope, logger).also {
            val data = SfuMediaEmitData(SfuMediaEvents.NewTransport(device = this))
            observer.emit(data)
        }
    }
}
