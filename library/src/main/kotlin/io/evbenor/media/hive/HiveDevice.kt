/*
 * Creates send-only or receive-only HiveTransport objects from caller options and announces each
 * one on observer as a "newtransport" event. The two public methods only copy the options and fix
 * the direction. _createTransport gives each transport a fresh random id and the device's handler
 * factory, emits the event, and only then returns the transport. Each transport runs in the
 * device's coroutine scope and shares its logger.
 */
package io.evbenor.media.hive

import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.UUIDUtils
import io.evbenor.webrtc.RtpTransceiverDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

class HiveDevice(
  val options: HiveDeviceOptions,
  val coroutineScope: CoroutineScope,
  private val logger: IMediaClientLogger,
) {
  private val _handlerFactory = options.handlerFactory

  val observer = MutableSharedFlow<HiveEmitData>();
  /**
   * The factory is called once here only to read the handler's name; that handler instance is not
   * kept.
   */
  private var _handlerName = _handlerFactory().name

  val handlerName: String
    get() = _handlerName

  suspend fun createSendTransport(options: HiveTransportOptions): HiveTransport {
    logger.traceLog("DyteMediaClient: Hive: createSendTransport()")
    // iceServers is force-unwrapped, so a null list throws before any transport is created.
    return _createTransport(HiveInternalTransportOptions(
      appData = options.appData,
      additionalSettings = options.additionalSettings,
      iceServers = options.iceServers!!,
      proprietaryConstraints = options.proprietaryConstraints,
      iceTransportPolicy = options.iceTransportPolicy,
      direction = RtpTransceiverDirection.SendOnly
    ))
  }

  suspend fun createRecvTransport(options: HiveTransportOptions): HiveTransport {
    logger.traceLog("DyteMediaClient: Hive: createRecvTransport()")
    return _createTransport(HiveInternalTransportOptions(
      appData = options.appData,
      additionalSettings = options.additionalSettings,
      iceServers = options.iceServers!!,
      proprietaryConstraints = options.proprietaryConstraints,
      iceTransportPolicy = options.iceTransportPolicy,
      direction = RtpTransceiverDirection.RecvOnly
    ))
  }

  private suspend fun _createTransport(options: HiveInternalTransportOptions): HiveTransport {
    // The transport id always comes from UUIDUtils.getRandom(), never from the caller's options.
    val id = UUIDUtils.getRandom()

    // The factory itself is passed on, not a handler instance.
    val transport = HiveTransport(
      HiveInternalTransportOptions(
        id,
        options.direction,
        _handlerFactory,
        options.iceServers,
        options.iceTransportPolicy,
        options.additionalSettings,
        options.proprietaryConstraints,
        options.appData
      ), coroutineScope, logger
    )

    val event = HiveEmitData("newtransport", transport)
    // Because observer has no buffer, this suspends until all subscribers receive the event, which
    // delays the return below.
    observer.emit(event)

    return transport
  }
}
