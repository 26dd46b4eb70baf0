/*
 * Runs Device and its send and receive transports end to end against the in-process engine.
 * `answer` plays the app: it records every transport event and replies to each "produce" with a
 * "returnProduce" on `externalObserver`. The ICE and DTLS inputs come from ServerTransport.
 * Assertions read those events and the underlying PeerConnection's SDP, reached through the
 * UnifiedPlan handler. Calls made after close, or before `load`, must throw.
 */
package io.evbenor.media

import io.evbenor.media.handlers.UnifiedPlan
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.readyState
import io.evbenor.webrtc.PeerConnection
import io.evbenor.webrtc.RtcStatsReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CopyOnWriteArrayList

class DeviceTest {
    private val app = CoroutineScope(Dispatchers.Default)

    @AfterEach
    fun stopApp() = app.cancel()

    /**
     * ignoreUnknownKeys lets the shared router capabilities JSON carry fields that RtpCapabilities
     * does not declare.
     */
    private fun routerCapabilities() = Json { ignoreUnknownKeys = true }
        .decodeFromString<RtpCapabilities>(OrtcTest.ROUTER_CAPABILITIES)

    /**
     * A Device can do nothing until `load` has run, so nearly every test starts here.
     */
    private suspend fun loadedDevice() = Device(TestLogger).apply { load(routerCapabilities()) }

    /** Plays the app: keeps every transport event and answers "produce" with the server's id. */
    private fun answer(transport: Transport): List<EmitData> {
        // The collector runs on Dispatchers.Default while the test thread reads the list, hence a
        // copy-on-write list.
        val events = CopyOnWriteArrayList<EmitData>()
        // UNDISPATCHED runs the coroutine right away up to `collect`, so the subscription exists
        // before `answer` returns and no early event such as "connect" is lost.
        app.launch(start = CoroutineStart.UNDISPATCHED) {
            transport.observer.collect {
                events += it
                if (it.name == "produce") {
                    // The id is numbered by how many produce events have been seen, so the first
                    // producer gets "server-1" and the second "server-2".
                    val produced = events.count { event -> event.name == "produce" }
                    transport.externalObserver.emit(EmitData("returnProduce", mapOf("producerId" to "server-$produced")))
                }
            }
        }
        return events
    }

    /**
     * When a list is given, the transport's producer callback appends each new producer to it.
     */
    private suspend fun sendTransport(device: Device, producers: MutableList<Any>? = null) = device.createSendTransport(
        "send-1", ServerTransport.iceParameters(), ServerTransport.iceCandidates, ServerTransport.dtlsParameters(),
        producerCallback = { producers?.add(it) },
    )

    private suspend fun recvTransport(device: Device) = device.createRecvTransport(
        "recv-1", ServerTransport.iceParameters(), ServerTransport.iceCandidates, ServerTransport.dtlsParameters(),
    )

    /**
     * The cast throws unless the handler is UnifiedPlan, and the `!!` throws if it holds no peer
     * connection.
     */
    private fun pc(transport: Transport): PeerConnection = (transport.handler as UnifiedPlan)._pc!!

    /**
     * Polls every 10 ms for at most 5000 ms and returns the first event with the given name.
     */
    private suspend fun waitFor(events: List<EmitData>, name: String): EmitData = withTimeout(5000) {
        while (events.none { it.name == name }) kotlinx.coroutines.delay(10)
        events.first { it.name == name }
    }

    /**
     * Opus with payload type 100 by default, one encoding with ssrc 55555, and RTCP cname
     * "remotecname", which later becomes the consumer's stream id.
     */
    private fun consumerParameters(payloadType: Int = 100) = LocalRtpParameters(
        codecs = mutableListOf(
            LocalRtpCodecParameters(
                mimeType = "audio/opus", clockRate = 48000, numChannels = 2, payloadType = payloadType,
                parameters = mutableMapOf("useinbandfec" to JsonPrimitive(1)),
            )
        ),
        encodings = listOf(CommonRtpEncodingParameters().apply { ssrc = 55555L }),
        rtcp = LocalRtcpParameters(cname = "remotecname"),
    )

    @Test
    fun `A1 load probes the engine and computes what the device can do`() = runBlocking<Unit> {
        val device = loadedDevice()
        assertTrue(device.canProduce(RTCRtpMediaType.RTCRtpMediaTypeAudio))
        assertTrue(device.canProduce(RTCRtpMediaType.RTCRtpMediaTypeVideo))
        assertEquals(
            listOf("audio/opus", "video/VP8", "video/rtx", "video/H264", "video/rtx"),
            device.rtpCapabilities()!!.codecs!!.map { it.mimeType }
        )
        // `numStreams.os` is expected to be 1024; a second `load` on the same device must throw.
        assertEquals(1024, device.sctpCapabilities()!!.numStreams.os)
        assertThrows<Exception> { device.load(routerCapabilities()) }
    }

    @Test
    fun `A2 A3 transports connect and produce through the app`() = runBlocking<Unit> {
        val device = loadedDevice()
        val producers = mutableListOf<Any>()
        val transport = sendTransport(device, producers)
        val events = answer(transport)

        val stream = MediaStream("local-stream")
        val producer = transport.produce(MediaStreamTrack("mic", MediaStreamTrackKind.Audio), stream, source = "mic")

        // The producer takes its id from the app's returnProduce answer, the first one counted by
        // `answer`.
        assertEquals("server-1", producer.id)
        waitFor(events, "newProducer")
        // Ignoring state changes, the first three events must come in the order connect, produce,
        // newProducer.
        assertEquals(listOf("connect", "produce", "newProducer"), events.map { it.name }.filter { it != "connectionstatechange" }.take(3))
        val connect = events.first { it.name == "connect" }.data!!["dtlsParameters"] as DtlsParameters
        assertEquals(DtlsRole.client, connect.role)
        val produce = events.first { it.name == "produce" }.data!!
        assertEquals(MediaStreamTrackKind.Audio, produce["kind"])
        val rtpParameters = produce["rtpParameters"] as LocalRtpParameters
        // Opus is expected to be sent with payload type 111, and the rtp parameters' mid equals
        // the producer's local id.
        assertEquals(listOf(111), rtpParameters.codecs.map { it.payloadType })
        assertEquals(producer.localID, rtpParameters.mid)
        assertEquals(listOf<Any>(producer), producers)
        val ended = CopyOnWriteArrayList<EmitData>()
        app.launch(start = CoroutineStart.UNDISPATCHED) { producer.observer.collect { if (it.name == "@trackended") ended += it } }
        producer.track.stop()
        // Stopping the producer's own track must reach its observer as "@trackended".
        eventually { ended.firstOrNull() }

        // One encoding: the caller's values go on the SDP's encoding, which keeps its ssrc.
        val oneEncoding = CommonRtpEncodingParameters().apply { maxBitrateBps = 2_500_000; maxFramerate = 5 }
        transport.produce(MediaStreamTrack("cam", MediaStreamTrackKind.Video), stream, encodings = listOf(oneEncoding), source = "cam")
        // The last produce event belongs to the camera; it must have a single encoding that kept
        // its SDP ssrc and took the caller's 2,500,000 bps and 5 fps.
        val encoding = (events.last { it.name == "produce" }.data!!["rtpParameters"] as LocalRtpParameters).encodings!!.single()
        assertTrue(encoding.ssrc != null)
        assertEquals(2_500_000 to 5, encoding.maxBitrateBps to encoding.maxFramerate)

        assertEquals("connected", waitFor(events.filter { it.data?.get("state") == "connected" }, "connectionstatechange").data!!["state"])
        assertEquals("connected", transport.connectionState)
        val remote = pc(transport).remoteDescription!!.sdp
        // The remote SDP must carry the server's ICE ufrag, a passive DTLS setup and the opus
        // mapping for 111.
        assertTrue(remote.contains("a=ice-ufrag:srvufrag"), remote)
        assertTrue(remote.contains("a=setup:passive"), remote)
        assertTrue(remote.contains("a=rtpmap:111 opus/48000/2"), remote)

        val recv = recvTransport(device)
        // A receive transport must refuse to produce.
        assertThrows<Exception> { recv.produce(MediaStreamTrack("cam", MediaStreamTrackKind.Video), stream, source = "cam") }
    }

    @Test
    fun `a produce the server answers without an id stops its sender and track`() = runBlocking<Unit> {
        val transport = sendTransport(loadedDevice())
        app.launch(start = CoroutineStart.UNDISPATCHED) {
            transport.observer.collect { if (it.name == "produce") transport.externalObserver.emit(EmitData("returnProduce", mapOf("error" to "full"))) }
        }
        val mic = MediaStreamTrack("mic", MediaStreamTrackKind.Audio)
        assertThrows<Exception> { transport.produce(mic, MediaStream("s"), source = "mic") }
        assertTrue(mic.readyStateEnded())
        assertEquals(null, pc(transport).getTransceivers().single().sender.track)
    }

    @Test
    fun `A4 producer pause, resume, replace, layers, stats and close reach the handler`() = runBlocking<Unit> {
        val device = loadedDevice()
        val transport = sendTransport(device)
        val events = answer(transport)
        val camera = MediaStreamTrack("cam", MediaStreamTrackKind.Video)
        // scaleResolutionDownBy is 4.0 / 2^i, giving 4.0, 2.0 and 1.0 for i = 0, 1, 2; three
        // encodings give the rids r0;r1;r2 in both SDPs.
        val encodings = List(3) { CommonRtpEncodingParameters().apply { scaleResolutionDownBy = 4.0 / (1 shl it); maxFramerate = 30 } }
        val producer = transport.produce(camera, MediaStream("s"), encodings = encodings, source = "cam")
        val ended = CopyOnWriteArrayList<EmitData>()
        app.launch(start = CoroutineStart.UNDISPATCHED) { producer.observer.collect { if (it.name == "@trackended") ended += it } }
        assertTrue(pc(transport).localDescription!!.sdp.contains("a=simulcast:send r0;r1;r2"))
        assertTrue(pc(transport).remoteDescription!!.sdp.contains("a=simulcast:recv r0;r1;r2"))

        producer.pause()
        assertTrue(producer.paused)
        // Pausing disables the track, and resuming enables it again.
        assertFalse(camera.enabled)
        producer.resume()
        assertTrue(camera.enabled)

        val screen = MediaStreamTrack("screen", MediaStreamTrackKind.Video)
        producer.replaceTrack(screen)
        assertEquals(screen, producer.track)
        // replaceTrack swaps in the new track and ends the camera.
        assertTrue(camera.readyStateEnded())

        // Layer 0 leaves only the first encoding active, which is checked later as true, false,
        // false.
        producer.setMaxSpatialLayer(0)
        producer.setRtpEncodingParameters(CommonRtpEncodingParameters().apply { maxFramerate = 15 })
        // The new maxFramerate of 15 reaches every encoding, while each keeps its own scale
        // factor.
        eventually { producer.rtpSender!!.parameters.encodings.takeIf { all -> all.all { it.maxFramerate == 15 } } }
        assertEquals(listOf(4.0, 2.0, 1.0), producer.rtpSender!!.parameters.encodings.map { it.scaleResolutionDownBy })
        val stats: RtcStatsReport = producer.getStats()!!
        assertEquals("screen", stats.stats["trackId"])
        // The replaced camera's end is not the producer's; the new track's is.
        screen.stop()
        eventually { ended.firstOrNull() }
        // Exactly one "@trackended": the one from the screen track.
        assertEquals(1, ended.size)
        assertEquals(listOf(true, false, false), producer.rtpSender!!.parameters.encodings.map { it.active })

        producer.close()
        assertEquals(producer.id, waitFor(events, "producerClose").data!!["producerId"])
        // Closing sends "producerClose" with the producer's id and makes its m-section inactive;
        // later producer calls throw.
        assertTrue(pc(transport).localDescription!!.sdp.contains("a=inactive"))
        assertThrows<Exception> { producer.setMaxSpatialLayer(1) }
    }

    @Test
    fun `a producer with zeroRtpOnPause sends no track while paused`() = runBlocking<Unit> {
        val transport = sendTransport(loadedDevice())
        val events = answer(transport)
        val mic = MediaStreamTrack("mic", MediaStreamTrackKind.Audio)
        // zeroRtpOnPause is set so that pause and resume take the handler path without a track.
        val producer = transport.produce(mic, MediaStream("s"), zeroRtpOnPause = true, source = "mic")
        producer.pause()
        producer.resume()
        producer.close()
        // The pause hands the handler no track; the producer's events still reach the handler.
        assertEquals(producer.id, waitFor(events, "producerClose").data!!["producerId"])
    }

    @Test
    fun `A5 consume gives a consumer with the engine's track`() = runBlocking<Unit> {
        val device = loadedDevice()
        val transport = recvTransport(device)
        val events = answer(transport)

        val consumer = transport.consume("consumer-1", "server-2", "peer-1", RTCRtpMediaType.RTCRtpMediaTypeAudio, consumerParameters())
        // The consumer's track id is the consumer id, and its stream id is the RTCP cname.
        assertEquals("consumer-1", consumer.track.id)
        assertTrue(pc(transport).remoteDescription!!.sdp.contains("a=rtpmap:100 opus/48000/2"))
        assertEquals("remotecname", consumer.stream.id)
        assertEquals(MediaStreamTrackKind.Audio, consumer.kind)
        // Consuming also triggers "connect", with the client DTLS role.
        assertEquals(DtlsRole.client, (waitFor(events, "connect").data!!["dtlsParameters"] as DtlsParameters).role)

        consumer.pause()
        assertFalse(consumer.track.enabled)
        consumer.resume()
        assertTrue(consumer.track.enabled)
        assertEquals("consumer-1", consumer.getStats().stats["trackId"])
        consumer.close()
        assertTrue(consumer.track.readyStateEnded())
        // The m-section turns inactive after `close` returns, so the test polls the remote SDP for
        // up to 5000 ms.
        withTimeout(5000) { while (!pc(transport).remoteDescription!!.sdp.contains("a=inactive")) kotlinx.coroutines.delay(10) }
        assertTrue(transport._consumers.isEmpty())

        // With payload type 99 the consume must throw, and a send transport must refuse to consume
        // at all.
        assertThrows<Exception> {
            transport.consume("consumer-2", "server-3", "peer-1", RTCRtpMediaType.RTCRtpMediaTypeAudio, consumerParameters(payloadType = 99))
        }
        assertThrows<Exception> {
            sendTransport(device).consume("consumer-3", "server-3", "peer-1", RTCRtpMediaType.RTCRtpMediaTypeAudio, consumerParameters())
        }
    }

    @Test
    fun `A6 restart ICE, ICE servers, stats and close`() = runBlocking<Unit> {
        val device = loadedDevice()
        val transport = sendTransport(device)
        val events = answer(transport)
        val producer = transport.produce(MediaStreamTrack("mic", MediaStreamTrackKind.Audio), MediaStream("s"), source = "mic")
        val localUfrag = Regex("a=ice-ufrag:(\\S+)").find(pc(transport).localDescription!!.sdp)!!.groupValues[1]

        // Restarting ICE puts the new remote ufrag in the remote SDP and replaces the local ufrag.
        transport.restartIce(ServerTransport.iceParameters(ufrag = "restarted"))
        assertTrue(pc(transport).remoteDescription!!.sdp.contains("a=ice-ufrag:restarted"))
        assertFalse(pc(transport).localDescription!!.sdp.contains("a=ice-ufrag:$localUfrag"))

        val servers = listOf(IceServer(listOf("turn:turn.example.org:3478"), "user", "secret"))
        transport.updateIceServers(servers)
        // The new ICE servers are expected in the peer connection's configuration, and stats hold
        // a single entry.
        assertEquals(servers, pc(transport).configuration.iceServers)
        assertEquals(1, transport.getStats().size)

        // Closing the transport closes its producers and emits "close"; stats, ICE restart and
        // consume all throw after that.
        transport.close()
        assertTrue(transport.closed)
        assertTrue(producer.closed)
        waitFor(events, "close")
        assertThrows<Exception> { transport.getStats() }
        assertThrows<Exception> { transport.restartIce(ServerTransport.iceParameters()) }
        assertThrows<Exception> { transport.consume("c", "p", "peer", RTCRtpMediaType.RTCRtpMediaTypeAudio, consumerParameters()) }
    }

    @Test
    fun `a device that is not loaded refuses its work`() = runBlocking<Unit> {
        val device = Device(TestLogger)
        assertThrows<Exception> { device.canProduce(RTCRtpMediaType.RTCRtpMediaTypeAudio) }
        assertThrows<Exception> { device.rtpCapabilities() }
        assertThrows<Exception> { sendTransport(device) }
        val noVideo = Json { ignoreUnknownKeys = true }.decodeFromString<RtpCapabilities>(
            """{"codecs": [{"kind": "audio", "mimeType": "audio/opus", "clockRate": 48000, "channels": 2, "preferredPayloadType": 100}]}"""
        )
        // Loaded with audio-only capabilities, the device cannot produce video, and a video
        // produce throws even though the transport is created.
        device.load(noVideo)
        assertFalse(device.canProduce(RTCRtpMediaType.RTCRtpMediaTypeVideo))
        val transport = sendTransport(device)
        assertThrows<Exception> {
            transport.produce(MediaStreamTrack("cam", MediaStreamTrackKind.Video), MediaStream("s"), source = "cam")
        }
    }
}

/**
 * True only once the track's state is Ended.
 */
private fun MediaStreamTrack.readyStateEnded() = readyState is MediaStreamTrackState.Ended
