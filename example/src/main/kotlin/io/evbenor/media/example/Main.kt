/*
 * Loads a device from a fixed router capability set, then builds a send and a receive transport
 * from made-up server parameters, each with a coroutine that prints its events and answers
 * "produce" events. It then produces audio and video on the send transport and consumes the audio
 * on the receive transport, copying its SSRC and CNAME. Finally it pauses and resumes the pair and
 * closes everything.
 */
package io.evbenor.media.example

import io.evbenor.media.Device
import io.evbenor.media.DtlsFingerprint
import io.evbenor.media.DtlsParameters
import io.evbenor.media.DtlsRole
import io.evbenor.media.EmitData
import io.evbenor.media.IceCandidate
import io.evbenor.media.IceCandidateType
import io.evbenor.media.IceParameters
import io.evbenor.media.Transport
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** The router's capabilities, as the server would send them. */
private const val ROUTER_CAPABILITIES = """{"codecs": [
  {"kind": "audio", "mimeType": "audio/opus", "clockRate": 48000, "channels": 2, "preferredPayloadType": 100},
  {"kind": "video", "mimeType": "video/VP8", "clockRate": 90000, "preferredPayloadType": 101,
   "rtcpFeedback": [{"type": "nack"}, {"type": "nack", "parameter": "pli"}]},
  {"kind": "video", "mimeType": "video/rtx", "clockRate": 90000, "preferredPayloadType": 102, "parameters": {"apt": 101}}],
 "headerExtensions": [{"kind": "audio", "uri": "urn:ietf:params:rtp-hdrext:sdes:mid", "preferredId": 1},
  {"kind": "video", "uri": "urn:ietf:params:rtp-hdrext:sdes:mid", "preferredId": 1}]}"""

/**
 * Trace output is dropped; warnings and errors are printed.
 */
private object PrintLogger : IMediaClientLogger {
    override fun traceLog(message: String) {}
    override fun traceWarning(message: String) = println("warning: $message")
    override fun traceError(message: String) = println("error: $message")
}

/** The server's side of one transport, as the server would describe it. */
private fun serverParameters(id: String) = Triple(
    IceParameters("ufrag$id", "password0123456789$id", iceLite = true),
    listOf(IceCandidate(foundation = "udp$id", priority = 1076302079, ip = "198.51.100.7", port = 40000,
        type = IceCandidateType.host, transport = "udp")),
    DtlsParameters(DtlsRole.auto, listOf(DtlsFingerprint("sha-256", "82:5A:68:3D:36:C3:0A:DE"))),
)

/** The app's part: relays the transport's events to the server and hands back its answers. */
private fun relay(app: CoroutineScope, name: String, transport: Transport) {
    // Captured by the collector below, so the first "produce" event gets id server-producer-1 and
    // the second server-producer-2.
    var produced = 0
    // UNDISPATCHED runs the body in the caller's thread up to its first suspension, so collection
    // has started before relay returns and before the transport can emit.
    app.launch(start = CoroutineStart.UNDISPATCHED) {
        transport.observer.collect { event ->
            println("$name transport: ${event.name} ${event.data?.get("state") ?: ""}")
            // Only "produce" events get an answer; every other event is just printed.
            if (event.name == "produce") {
                transport.externalObserver.emit(EmitData("returnProduce", mapOf("producerId" to "server-producer-${++produced}")))
            }
        }
    }
}

/**
 * Every step runs in order on the runBlocking coroutine, and each transport call suspends there.
 */
fun main() = runBlocking {
    // A separate scope, not a child of runBlocking, so runBlocking does not wait for the relay
    // loops that never return.
    val app = CoroutineScope(Dispatchers.Default)
    val device = Device(PrintLogger)
    // ignoreUnknownKeys lets keys that RtpCapabilities does not declare be skipped instead of
    // failing decoding. load also rejects a second call.
    device.load(Json { ignoreUnknownKeys = true }.decodeFromString<RtpCapabilities>(ROUTER_CAPABILITIES))
    // canProduce throws until load has finished, so this must come after it.
    println("loaded: audio ${device.canProduce(RTCRtpMediaType.RTCRtpMediaTypeAudio)}, video ${device.canProduce(RTCRtpMediaType.RTCRtpMediaTypeVideo)}")

    // Each transport gets its own ufrag, password and foundation, built from the id passed in.
    val (sendIce, sendCandidates, sendDtls) = serverParameters("send")
    val send = device.createSendTransport("send", sendIce, sendCandidates, sendDtls)
    relay(app, "send", send)
    val (recvIce, recvCandidates, recvDtls) = serverParameters("recv")
    val recv = device.createRecvTransport("recv", recvIce, recvCandidates, recvDtls)
    relay(app, "recv", recv)

    val stream = MediaStream("local")
    val audio = send.produce(MediaStreamTrack("microphone", MediaStreamTrackKind.Audio), stream, source = "mic")
    println("produced audio: ${audio.id}")
    val video = send.produce(MediaStreamTrack("camera", MediaStreamTrackKind.Video), stream, source = "cam")
    println("produced video: ${video.id}")

    // The server would forward the audio producer: the same stream, in the device's receive codecs.
    val opus = device.rtpCapabilities()!!.codecs!!.first { it.mimeType == "audio/opus" }
    // The codec comes from the device's receive capabilities, while the SSRC and CNAME come from
    // the audio producer, so the consumer describes the same stream. The non-null assertions throw
    // if the producer has no encodings or RTCP parameters.
    val consumer = recv.consume(
        "server-consumer-1", audio.id, "this-peer", RTCRtpMediaType.RTCRtpMediaTypeAudio,
        LocalRtpParameters(
            codecs = mutableListOf(LocalRtpCodecParameters(mimeType = opus.mimeType, clockRate = opus.clockRate,
                numChannels = opus.numChannels, payloadType = opus.payloadType)),
            encodings = listOf(CommonRtpEncodingParameters().apply { ssrc = audio.rtpParameters.encodings!!.first().ssrc }),
            rtcp = LocalRtcpParameters(cname = audio.rtpParameters.rtcp!!.cname),
        ),
    )
    println("consumed: ${consumer.id}, track ${consumer.track.id}")

    audio.pause()
    consumer.pause()
    println("paused: producer ${audio.paused}, consumer ${consumer.paused}")
    audio.resume()
    consumer.resume()
    // paused is negated here, so this line, like the one above, reads true for each side whose
    // call took effect.
    println("resumed: producer ${!audio.paused}, consumer ${!consumer.paused}")

    // Consumer and producer are closed before their transports.
    consumer.close()
    audio.close()
    send.close()
    recv.close()
    // The video producer is never closed directly; its flag is read after its transport was
    // closed.
    println("closed: send ${send.closed}, recv ${recv.closed}, video producer ${video.closed}")
}
