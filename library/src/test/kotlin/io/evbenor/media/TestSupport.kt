package io.evbenor.media

import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.webrtc.OfferAnswerOptions
import io.evbenor.webrtc.PeerConnection
import io.evbenor.webrtc.SessionDescription
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/** The app's logger: the tests only keep what the library says. */
object TestLogger : IMediaClientLogger {
    val lines = mutableListOf<String>()
    override fun traceLog(message: String) { synchronized(lines) { lines += message } }
    override fun traceWarning(message: String) { synchronized(lines) { lines += message } }
    override fun traceError(message: String) { synchronized(lines) { lines += message } }
}

/** What the server hands the app for one of its transports. */
object ServerTransport {
    fun iceParameters(ufrag: String = "srvufrag") = IceParameters(ufrag, "srvpassword0123456789", iceLite = true)
    val iceCandidates = listOf(
        IceCandidate(foundation = "udpcandidate", priority = 1076302079, ip = "198.51.100.7", port = 40000,
            type = IceCandidateType.host, transport = "udp")
    )
    fun dtlsParameters() = DtlsParameters(DtlsRole.auto, listOf(DtlsFingerprint("sha-256", "82:5A:68:3D:36:C3:0A:DE")))
}

/** Waits up to 5 s for the block to give a value. */
suspend fun <T> eventually(block: () -> T?): T = withTimeout(5000) {
    var value = block()
    while (value == null) {
        delay(10)
        value = block()
    }
    value
}

/** The server's engine answers an offer of the library. */
suspend fun PeerConnection.answer(offer: SessionDescription): SessionDescription {
    setRemoteDescription(offer)
    return createAnswer(OfferAnswerOptions()).also { setLocalDescription(it) }
}
