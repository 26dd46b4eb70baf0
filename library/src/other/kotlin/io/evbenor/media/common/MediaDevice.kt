/*
 * Reads the codecs that WebRTC supports in each direction, and leaves transport creation to
 * subclasses. getRtpCapabilities builds a throwaway peer connection with one audio and one video
 * transceiver set to the requested direction. It then creates an offer, parses the offer's SDP and
 * extracts the capabilities from it. Each capability call builds and closes its own connection, so
 * nothing is cached between calls. The send and receive transport helpers both go through
 * createTransport, which subclasses must override.
 */
package io.evbenor.media.common

import io.evbenor.media.Direction
import io.evbenor.media.handlers.sdp.CommonUtils
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.RtpCapabilities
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

abstract class MediaDevice<T : BaseTransport>(
  val options: MediaDeviceOptions,
  val coroutineScope: CoroutineScope,
  val logger: IMediaClientLogger
) {

  protected val handlerFactory = options.handlerFactory
  /**
   * The factory is invoked once here only to read the handler name; the handler instance it
   * returns is not kept.
   */
  private var _handlerName = handlerFactory.invoke().name

  val handlerName: String
    get() = _handlerName

  // Creates a local offer on a temporary peer connection and reads the codec capabilities from its SDP.
  private suspend fun getRtpCapabilities(direction: Direction): RtpCapabilities {
    val pc = PeerConnection(
      RtcConfiguration(
        bundlePolicy = BundlePolicy.MaxBundle,
        iceTransportPolicy = IceTransportPolicy.All,
        rtcpMuxPolicy = RtcpMuxPolicy.Require,
      )
    )

    try {
      // Only Direction.recv maps to RecvOnly; every other Direction value gives SendOnly.
      val tempDirection =
        if (direction == Direction.recv) RtpTransceiverDirection.RecvOnly else RtpTransceiverDirection.SendOnly

      // One transceiver of each kind gives the offer an audio and a video media section, so codecs
      // for both kinds appear in the SDP.
      pc.addTransceiver(
        null,
        MediaStreamTrackKind.Audio,
        CommonRtpTransceiverInit(
          direction = tempDirection,
          sendEncodings = emptyList(),
          streamIds = emptyList()
        )
      )
      pc.addTransceiver(
        null,
        MediaStreamTrackKind.Video,
        CommonRtpTransceiverInit(
          direction = tempDirection,
          sendEncodings = emptyList(),
          streamIds = emptyList()
        )
      )
      // Default options, unlike the constructor parameter of the same name that this local hides.
      val options = OfferAnswerOptions()

      val offer = pc.createOffer(options)
      // A null SDP throws here and goes through the finally below like any other failure.
      val parsedOffer = SDPUtils.parse(requireNotNull(offer.sdp))

      return CommonUtils.extractRtpCapabilities(parsedOffer)

    } finally {

      // The connection is closed on success and failure alike; a failure while closing is
      // swallowed so an original exception reaches the caller.
      try {
        pc.close()
      } catch (ignored: Exception) {
      }
    }
  }

  /**
   * Each call pays for a full peer connection setup and teardown.
   */
  suspend fun getSendRtpCapabilities(): RtpCapabilities? {
    return getRtpCapabilities(Direction.send)
  }

  suspend fun getRecvRtpCapabilities(): RtpCapabilities? {
    return getRtpCapabilities(Direction.recv)
  }

  /**
   * Both wrappers throw NotImplementedError unless the subclass overrides createTransport.
   */
  suspend fun createSendTransport(options: MediaTransportOptions): T? {
    return createTransport(options, RtpTransceiverDirection.SendOnly)
  }

  suspend fun createRecvTransport(options: MediaTransportOptions): T? {
    return createTransport(options, RtpTransceiverDirection.RecvOnly)
  }

  /**
   * Subclasses build a transport of type T for the given direction; this base version always
   * throws.
   */
  open suspend fun createTransport(
    options: MediaTransportOptions,
    direction: RtpTransceiverDirection
  ): T? {
    throw NotImplementedError("DyteMediaClient: createTransport is not implemented")
  }
}
