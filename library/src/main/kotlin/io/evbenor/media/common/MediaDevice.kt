/*
 * Reports local RTP capabilities and creates send and receive transports for one SFU node.
 * Capabilities come from a short-lived peer connection whose offer SDP is parsed and then
 * discarded. Each transport gets a new random id, the device's handler factory, its coroutine
 * scope and its logger. After each transport is built, a NewTransport event is emitted on
 * observer. The handler factory is called once at construction, only to read the handler's name.
 */
package io.evbenor.media.common

import io.evbenor.media.Direction
import io.evbenor.media.handlers.sdp.CommonUtils
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.UUIDUtils
import io.evbenor.media.utils.sdp.SDPUtils
import io.evbenor.webrtc.BundlePolicy
import io.evbenor.webrtc.CommonRtpTransceiverInit
import io.evbenor.webrtc.IceTransportPolicy
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.OfferAnswerOptions
import io.evbenor.webrtc.PeerConnection
import io.evbenor.webrtc.RtcConfiguration
import io.evbenor.webrtc.RtcpMuxPolicy
import io.evbenor.webrtc.RtpTransceiverDirection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

class MediaDevice(
    private val sfu: MediaNodeType,
    private val options: MediaDeviceOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger,
) {

    /**
     * Taken from the device options and passed, without being called here, into every transport's
     * internal options.
     */
    private val handlerFactory: () -> MediaHandlerInterface = options.handlerFactory
    /**
     * Built with default settings, so there is no replay and no buffer. emit suspends until
     * current subscribers take the event, and an event emitted while nothing is subscribed is
     * lost.
     */
    val observer: MutableSharedFlow<SfuMediaEmitData> = MutableSharedFlow()

    /**
     * This calls the factory once just to read name. That handler instance is not kept, so a
     * factory with side effects runs one extra time per device.
     */
    private var _handlerName: String = handlerFactory().name
    val handlerName: String get() = this._handlerName

    // Builds a local offer with one audio and one video transceiver and reads the capabilities from its SDP.
    private suspend fun getRtpCapabilities(direction: Direction): RtpCapabilities {
        val pc = PeerConnection(
            RtcConfiguration(
                bundlePolicy = BundlePolicy.MaxBundle,
                iceTransportPolicy = IceTransportPolicy.All,
                rtcpMuxPolicy = RtcpMuxPolicy.Require,
            )
        )

        try {
            // Any direction other than recv gives SendOnly transceivers. This is how
            // getSendRtpCapabilities gets its send-side result.
            val transceiverDirection = if (direction == Direction.recv) {
                RtpTransceiverDirection.RecvOnly
            } else {
                RtpTransceiverDirection.SendOnly
            }
            // No track is attached. The two transceivers exist only so the offer describes both an
            // audio and a video section, which gives codecs for each kind.
            pc.addTransceiver(null, MediaStreamTrackKind.Audio, CommonRtpTransceiverInit(transceiverDirection, emptyList(), emptyList()))
            pc.addTransceiver(null, MediaStreamTrackKind.Video, CommonRtpTransceiverInit(transceiverDirection, emptyList(), emptyList()))

            // The offer is never applied as a description; only its SDP text is parsed. A null sdp
            // makes requireNotNull throw, which reaches the finally below.
            val offer = pc.createOffer(OfferAnswerOptions())
            return CommonUtils.extractRtpCapabilities(
                SDPUtils.parse(requireNotNull(offer.sdp))
            )
        } finally {
            // The connection is closed on success and failure alike; errors from close are
            // swallowed so an original exception is the one passed on.
            try {
                pc.close()
            } catch (e: Exception) {
            }
        }
    }

    suspend fun getSendRtpCapabilities(): RtpCapabilities {
        return getRtpCapabilities(Direction.send)
    }

    suspend fun getRecvRtpCapabilities(): RtpCapabilities {
        return getRtpCapabilities(Direction.recv)
    }

    /**
     * Send and receive transports share createTransport and differ only in the transceiver
     * direction passed in.
     */
    suspend fun createSendTransport(options: MediaTransportOptions): MediaTransport {
        return createTransport(options, RtpTransceiverDirection.SendOnly)
    }

    suspend fun createRecvTransport(options: MediaTransportOptions): MediaTransport {
        return createTransport(options, RtpTransceiverDirection.RecvOnly)
    }

    private suspend fun createTransport(
        options: MediaTransportOptions,
        direction: RtpTransceiverDirection,
    ): MediaTransport {
        logger.traceLog("DyteMediaClient: ${sfu.name}: Creating ${direction.name} transport with options: $options")
        // iceServers is required. A null value throws NullPointerException here, after the trace
        // log but before any transport is built or event is emitted.
        val mediaOptions = MediaInternalTransportOptions(
            UUIDUtils.getRandom(),
            direction,
            this.handlerFactory,
            options.iceServers!!,
            options.iceTransportPolicy,
            options.additionalSettings,
            options.proprietaryConstraints,
            options.appData,
        )

        val transport = MediaTransport(
            sfu,
            mediaOptions,
            coroutineScope,
            logger,
        )

        // The event carries this device, not the new transport. Because emit may suspend on slow
        // subscribers, the transport is returned only after they have received it.
        observer.emit(SfuMediaEmitData(SfuMediaEvents.NewTransport(this)))
        return transport
    }
}
