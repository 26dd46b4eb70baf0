/*
 * Runs MediaDevice and MediaTransport against an in-process peer connection, for the HIVE,
 * ROOM_NODE and CF node types. SfuApp collects a transport's typed SfuMediaEvents and answers
 * Connect, Produce, ConsumePeer and Renegotiate through externalObserver; it can also start
 * sending a track to the transport. For HIVE, eventsChannel adds the data-channel path: it answers
 * create_consumer requests with the consumers a test lists, using chunk() and reply() to shape
 * messages as the server sends them. Each test wires SfuApp before init and connect, then drives
 * produce, consume, ICE restart and close and waits for their asynchronous results.
 */
package io.evbenor.media

import io.evbenor.media.common.DCMessage
import io.evbenor.media.common.DCMessageChunked
import io.evbenor.media.common.HiveConsumerCreationTaskException
import io.evbenor.media.common.MediaConsumerStateObject
import io.evbenor.media.common.MediaDevice
import io.evbenor.media.common.MediaDeviceOptions
import io.evbenor.media.common.MediaNodeType
import io.evbenor.media.common.MediaProducerOptions
import io.evbenor.media.common.MediaTransport
import io.evbenor.media.common.MediaTransportOptions
import io.evbenor.media.common.PeerProducerMeta
import io.evbenor.media.common.SfuMediaEmitData
import io.evbenor.media.common.SfuMediaEvents
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.CommonRtpTransceiverInit
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.OfferAnswerOptions
import io.evbenor.webrtc.PeerConnection
import io.evbenor.webrtc.RtcConfiguration
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.SessionDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CopyOnWriteArrayList
import io.evbenor.webrtc.DataChannel as RtcDataChannel

/** Plays the app and the SFU for one transport: answers its requests from what it sent. */
class SfuApp(val transport: MediaTransport, scope: CoroutineScope) {
    /**
     * Answers the transport's offers and sends it tracks; its descriptions move with each
     * exchange.
     */
    val server = PeerConnection(RtcConfiguration())
    val events = CopyOnWriteArrayList<SfuMediaEvents>()
    /**
     * Counter for Produce replies: the first producer is server-producer-1.
     */
    private var producers = 0

    init {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            transport.observer.collect { data ->
                val event = data.event as SfuMediaEvents
                events += event
                // The reply depends on the event type. Connect and Produce are answered through
                // the server, and ConsumePeer gets a new offer plus consumer states. Renegotiate
                // gets whatever the transport's own setRemoteOffer returns for the event's sdp,
                // and any other event gets no reply.
                val reply = when (event) {
                    is SfuMediaEvents.Connect -> SfuMediaEvents.ConnectAnswer(answer(event.sdp))
                    is SfuMediaEvents.Produce -> SfuMediaEvents.ProduceAnswer(
                        mapOf("answer" to answer(event.map["offer"] as SessionDescription), "producerId" to "server-producer-${++producers}")
                    )
                    is SfuMediaEvents.ConsumePeer -> SfuMediaEvents.CfConsumePeerAnswer(
                        offerTrack(MediaStreamTrackKind.Video, "cf-stream", "cf-track"),
                        event.producers.associate {
                            // offerTrack is the first argument, so it runs before this map is
                            // built, and getTransceivers().last() is the transceiver it just
                            // added. Every requested producer maps to the same cf-consumer and
                            // cf-track under that mid.
                            it.producerId to MediaConsumerStateObject(
                                "cf-consumer", "cf-track", server.getTransceivers().last().mid, false, false,
                                MediaStreamTrackKind.Video, it.producingTransportId, it.producingPeerId, it.mimeType,
                            )
                        }
                    )
                    is SfuMediaEvents.Renegotiate -> SfuMediaEvents.RenegotiateAnswer(transport.setRemoteOffer(event.sdp)!!)
                    else -> null
                }
                // Replies are wrapped in SfuMediaEmitData and pushed into the transport's
                // externalObserver.
                reply?.let { transport.externalObserver.emit(SfuMediaEmitData(it)) }
            }
        }
    }

    suspend fun answer(offer: SessionDescription) = server.answer(offer)

    /** The server starts sending a track; its next offer carries it. */
    suspend fun offerTrack(kind: MediaStreamTrackKind, streamId: String, trackId: String): SessionDescription {
        // A send-only transceiver with the given track and stream ids; the transport matches its
        // waiting consumers by these ids.
        server.addTransceiver(
            MediaStreamTrack(trackId, kind), kind,
            CommonRtpTransceiverInit(RtpTransceiverDirection.SendOnly, listOf(MediaStream(streamId)))
        )
        // The offer becomes the server's local description before it is returned, so the
        // transport's answer can be applied to it.
        return server.createOffer(OfferAnswerOptions()).also { server.setLocalDescription(it) }
    }
}

/** Wraps a message the way the server sends it: as one chunk. */
fun chunk(message: DCMessage) =
    Json.encodeToString(DCMessageChunked("m-${DCMessage.generateId()}", 1, 0, Json.encodeToString(message))).encodeToByteArray()

/**
 * The server's response to a request: the payload plus a _bolt object holding the request's own
 * bolt id and type RESPONSE, which ties the two together. The request must carry a bolt, or the !!
 * throws.
 */
fun reply(request: DCMessage, type: String, payload: Map<String, kotlinx.serialization.json.JsonElement>) =
    DCMessage(type, payload + ("_bolt" to buildJsonObject {
        put("id", request.bolt!!.id)
        put("type", "RESPONSE")
    }))

@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
class MediaDeviceTest {
    private val main = newSingleThreadContext("main")
    // SupervisorJob keeps one failing collector from cancelling the others; stop() cancels the
    // scope before the main dispatcher is reset.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @BeforeEach
    fun installMain() = Dispatchers.setMain(main)

    @AfterEach
    fun stop() {
        scope.cancel()
        Dispatchers.resetMain()
        main.close()
    }

    // A fresh device on each call, for the node type the test needs.
    private fun device(sfu: MediaNodeType) = MediaDevice(sfu, MediaDeviceOptions(), scope, TestLogger)

    // SfuApp is created before init and connect, so it is already there to answer the Connect
    // request they emit.
    private suspend fun connected(transport: MediaTransport): SfuApp {
        val app = SfuApp(transport, scope)
        transport.init()
        transport.connect()
        return app
    }

    private fun producerOptions(track: MediaStreamTrack, encodings: List<CommonRtpEncodingParameters>? = null) =
        MediaProducerOptions(track, MediaStream("local"), encodings, null, null, null, null, mapOf("peer" to "me"))

    /** Opens the server's "events" channel and answers create_consumer with the given consumers. */
    private suspend fun eventsChannel(transport: MediaTransport, consumers: Map<String, Triple<String, String, String>>): RtcDataChannel {
        // The server opens events; the listener decodes each raw message as a DCMessage and
        // answers only create_consumer.
        val server = transport.handler.pc.openRemoteDataChannel("events")
        scope.launch {
            server.onMessage.collect { bytes ->
                val request = Json.decodeFromString<DCMessage>(bytes.decodeToString())
                if (request.type != "create_consumer") return@collect
                // The producer ids the request asks for. The reply lists only the given consumers
                // whose producer is among them, keyed by consumer id: asked [producer-1] with
                // consumer-1 on producer-1 gives the single entry consumer-1.
                val asked = request.payload["producers"]!!.jsonArray.map { it.jsonObject["producerId"]!!.jsonPrimitive.content }
                server.send(chunk(reply(request, "create_consumer", consumers.filterValues { it.first in asked }.mapValues { (_, c) ->
                    buildJsonObject {
                        put("producerId", c.first)
                        put("trackId", c.second)
                        put("streamId", c.third)
                    }
                })))
            }
        }
        // A first message is sent on the channel, and the helper returns only once the transport
        // holds it under the label events, so later requests can use it.
        server.send(chunk(DCMessage("_bolt", mapOf("message" to JsonPrimitive("ping")))))
        eventually { transport.getDataChannel("events") }
        return server
    }

    // Metadata for a producer of peer-2 on transport server-send, with the mime type built from
    // kind: audio gives audio/opus.
    private fun meta(producerId: String, kind: String) =
        PeerProducerMeta(producerId, "peer-2", "server-send", kind, false, false, "peer-2", "$kind/opus")

    @Test
    fun `B1 B2 capabilities and transports of the device`() = runBlocking<Unit> {
        val device = device(MediaNodeType.HIVE)
        // HIVE's send codecs, in order, with an RTX entry after each video codec.
        assertEquals(listOf("audio/opus", "video/VP8", "video/rtx", "video/H264", "video/rtx"), device.getSendRtpCapabilities().codecs!!.map { it.mimeType })
        assertEquals(
            setOf("urn:ietf:params:rtp-hdrext:sdes:mid", "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time"),
            device.getRecvRtpCapabilities().headerExtensions.map { it.uri }.toSet()
        )
        val created = CopyOnWriteArrayList<SfuMediaEvents>()
        // Collected before either transport is created, so both NewTransport events are caught.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { device.observer.collect { created += it.event as SfuMediaEvents } }
        val send = device.createSendTransport(MediaTransportOptions(iceServers = emptyList()))
        val recv = device.createRecvTransport(MediaTransportOptions(iceServers = emptyList()))
        assertEquals(RtpTransceiverDirection.SendOnly, send.direction)
        assertEquals(RtpTransceiverDirection.RecvOnly, recv.direction)
        // The wait ends only when both transports have announced themselves.
        assertEquals(2, eventually { created.count { it is SfuMediaEvents.NewTransport }.takeIf { it == 2 } })
        // Options without the explicit empty ICE server list are rejected.
        assertThrows<NullPointerException> { device.createSendTransport(MediaTransportOptions()) }
    }

    @Test
    fun `B3 B4 B5 connect, produce and the producer's work`() = runBlocking<Unit> {
        val transport = device(MediaNodeType.ROOM_NODE).createSendTransport(MediaTransportOptions(iceServers = emptyList()))
        // serverId is what the Produce request carries as producingTransportId.
        transport.serverId = "server-send"
        val app = connected(transport)
        assertTrue(transport.connected)
        eventually { app.events.filterIsInstance<SfuMediaEvents.ConnectionStateChanged>().firstOrNull { it.state.name == "Connected" } }
        assertTrue(app.events.any { it is SfuMediaEvents.Connected })

        val camera = MediaStreamTrack("camera", MediaStreamTrackKind.Video)
        val producer = transport.produce(producerOptions(camera, List(2) { CommonRtpEncodingParameters().apply { rid = "r$it"; maxFramerate = 30 } }))!!
        assertEquals("server-producer-1", producer.id)
        val produce = app.events.filterIsInstance<SfuMediaEvents.Produce>().single().map
        assertEquals("server-send", produce["producingTransportId"])
        // The Produce request's appData gains a mid entry equal to the producer's localId.
        assertEquals(producer.localId, (produce["appData"] as Map<*, *>)["mid"])
        assertTrue((produce["offer"] as SessionDescription).sdp.contains("a=msid:local camera"))
        eventually { app.events.firstOrNull { it is SfuMediaEvents.NewProducer } }

        producer.pause()
        assertFalse(camera.enabled)
        producer.resume()
        assertTrue(camera.enabled)
        // A null track detaches the sender; the producer keeps its track.
        producer.replaceTrack(null)
        assertEquals(null to camera, transport.handler.mapMidTransceiver[producer.localId]!!.sender.track to producer.track)
        val ended = CopyOnWriteArrayList<Any>()
        scope.launch(start = CoroutineStart.UNDISPATCHED) { producer.observer.collect { if (it.event == SfuMediaEvents.TrackEnded) ended += it } }
        val screen = MediaStreamTrack("screen", MediaStreamTrackKind.Video)
        producer.replaceTrack(screen)
        assertEquals(screen, producer.track)
        // Layer 0 leaves only r0 active; the framerate change then sets 15 on both encodings.
        producer.setMaxSpatialLayer(0)
        producer.setRtpEncodingParameters(CommonRtpEncodingParameters().apply { maxFramerate = 15 })
        assertEquals(
            listOf(Triple("r0", true, 15), Triple("r1", false, 15)),
            transport.handler.mapMidTransceiver[producer.localId]!!.sender.parameters.encodings.map { Triple(it.rid, it.active, it.maxFramerate) }
        )
        // Stats report the id of the current track, not the one the producer started with.
        assertEquals("screen", producer.getStats()!!.stats["trackId"])
        // The replaced camera's end is not the producer's; the new track's is.
        screen.stop()
        eventually { ended.firstOrNull() }
        assertEquals(1, ended.size)

        val closed = CopyOnWriteArrayList<SfuMediaEvents.Close>()
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The Close event carries an offer and a callback in result; answering through the
            // server and passing the answer to the callback completes the close.
            producer.observer.collect { (it.event as? SfuMediaEvents.Close)?.let { close ->
                close.result!!.callback(app.answer(close.result!!.offerSdp))
                closed += close
            } }
        }
        producer.close("done")
        assertEquals("done", eventually { closed.firstOrNull() }.reason)
        // The transceiver leaves mapMidTransceiver, while its section stays in the local
        // description marked inactive.
        assertTrue(eventually { if (transport.handler.mapMidTransceiver.isEmpty()) true else null })
        assertTrue(transport.handler.pc.localDescription!!.sdp.contains("a=inactive"))
        // After close, setMaxSpatialLayer throws and pause does nothing.
        assertThrows<IllegalStateException> { producer.setMaxSpatialLayer(1) }
        producer.pause()
        assertFalse(producer.paused)

        // A disabled track starts paused, on the server too, when disableTrackOnPause is unset.
        val muted = transport.produce(producerOptions(MediaStreamTrack("mic", MediaStreamTrackKind.Audio).apply { enabled = false }))!!
        assertEquals(true to true, muted.paused to app.events.filterIsInstance<SfuMediaEvents.Produce>().last().map["paused"])
        // With zeroRtpOnPause a pause takes the track off the sender, and resume puts it back.
        val mic = MediaStreamTrack("mic-2", MediaStreamTrackKind.Audio)
        val quiet = transport.produce(MediaProducerOptions(mic, MediaStream("local"), null, null, null, null, true, null))!!
        // The sender is fetched once, before the pause, so the same sender is checked after both
        // pause and resume.
        val quietSender = transport.handler.mapMidTransceiver[quiet.localId]!!.sender
        quiet.pause()
        assertEquals(null, quietSender.track)
        quiet.resume()
        assertEquals(mic, quietSender.track)
    }

    @Test
    fun `B6 B8 consume over the events channel and the consumer's work`() = runBlocking<Unit> {
        val transport = device(MediaNodeType.HIVE).createRecvTransport(MediaTransportOptions(iceServers = emptyList()))
        val app = connected(transport)
        // consumer-1 is answered with producer-1, track remote-audio and stream remote-stream.
        val events = eventsChannel(transport, mapOf("consumer-1" to Triple("producer-1", "remote-audio", "remote-stream")))
        // A server message on the channel reaches the app as DataChannelMessage carrying its
        // decoded parsedMessage.
        events.send(chunk(DCMessage("peer_joined", mapOf("peer" to buildJsonObject { put("id", "peer-3") }))))
        val message = eventually { app.events.filterIsInstance<SfuMediaEvents.DataChannelMessage>().firstOrNull() }
        assertEquals("peer_joined", (message.map["parsedMessage"] as DCMessage).type)

        // consume sends create_consumer for producer-1 and returns one pending consumer for each
        // producer.
        val pending = transport.consume(listOf(meta("producer-1", "audio")))!!
        // The server's offer carries a track with the ids from the create_consumer reply;
        // setRemoteOffer returns the transport's answer.
        val answer = transport.setRemoteOffer(app.offerTrack(MediaStreamTrackKind.Audio, "remote-stream", "remote-audio"))!!
        // The answer keeps NACK feedback for payload type 111.
        assertTrue(answer.sdp.contains("a=rtcp-fb:111 nack"))
        // The pending consumer completes once that track arrives, with the consumer id, track and
        // producer taken from the reply.
        val consumer = withTimeout(5000) { pending.single().await() }
        assertEquals("consumer-1", consumer.id)
        assertEquals("remote-audio", consumer.track.id)
        assertEquals("producer-1", consumer.producerId)
        assertTrue(consumer.ssrc != null)
        eventually { app.events.firstOrNull { it is SfuMediaEvents.NewConsumer } }

        consumer.pause()
        assertFalse(consumer.track.enabled)
        consumer.resume()
        assertTrue(consumer.track.enabled)
        assertEquals("remote-audio", consumer.getStats()!!.stats["trackId"])
        consumer.close("done")
        // Closing the consumer removes its transceiver from mapMidTransceiver.
        assertTrue(eventually { if (transport.handler.mapMidTransceiver.isEmpty()) true else null })
    }

    @Test
    fun `B7 consume on CF through ConsumePeer and renegotiation`() = runBlocking<Unit> {
        // On CF, consume goes through ConsumePeer instead of the data channel; SfuApp answers with
        // an offer and the consumer states.
        val transport = device(MediaNodeType.CF).createRecvTransport(MediaTransportOptions(iceServers = emptyList()))
        val app = connected(transport)
        val consumer = withTimeout(5000) { transport.consume(listOf(meta("producer-7", "video")))!!.single().await() }
        assertEquals("cf-consumer", consumer.id)
        assertEquals("cf-track", consumer.track.id)
        // The transport also sent a Renegotiate event during consume.
        assertTrue(app.events.any { it is SfuMediaEvents.Renegotiate })
        // The local description now holds a recvonly section for the received track.
        assertTrue(transport.handler.pc.localDescription!!.sdp.contains("a=recvonly"))
    }

    @Test
    fun `a consume whose track never arrives fails and can be retried`() = runBlocking<Unit> {
        val transport = device(MediaNodeType.HIVE).createRecvTransport(MediaTransportOptions(iceServers = emptyList()))
        val app = connected(transport)
        // The server names consumer-9, but no track is offered before the wait, so the task fails
        // with isTimedOut set.
        eventsChannel(transport, mapOf("consumer-9" to Triple("producer-9", "late-video", "late-stream")))
        val failed = withTimeout(8000) {
            runCatching { transport.consume(listOf(meta("producer-9", "video")))!!.single().await() }.exceptionOrNull()
        } as HiveConsumerCreationTaskException
        assertTrue(failed.isTimedOut)
        // Retrying gives a new pending consumer that the following offer completes.
        val retried = transport.retryFailedConsumerCreationTasks(listOf(failed)).single()
        val offer = app.offerTrack(MediaStreamTrackKind.Video, "late-stream", "late-video")
        transport.setRemoteOffer(offer)
        val consumer = withTimeout(5000) { retried.await() }
        assertEquals("consumer-9", consumer.id)
        // The media ssrc, not its RTX one.
        assertEquals(Regex("a=ssrc-group:FID (\\d+)").find(offer.sdp)!!.groupValues[1].toLong(), consumer.ssrc)
        // An empty producer list throws.
        assertThrows<Exception> { transport.consume(emptyList()) }
    }

    @Test
    fun `B10 restart ICE, ICE servers, stats and close`() = runBlocking<Unit> {
        val transport = device(MediaNodeType.ROOM_NODE).createSendTransport(MediaTransportOptions(iceServers = emptyList()))
        val app = connected(transport)
        val before = transport.handler.pc.localDescription!!.sdp
        // restartIce returns an offer with new credentials and a callback; passing the server's
        // answer to the callback applies the restart.
        val (offer, callback) = transport.restartIce()
        callback(app.answer(offer))
        // The old ice-ufrag line no longer appears in the offer, so the credentials changed.
        assertFalse(Regex("a=ice-ufrag:(\\S+)").find(before)!!.value in offer.sdp)
        assertEquals(offer.sdp, transport.handler.pc.localDescription!!.sdp)

        val servers = listOf(IceServer(listOf("stun:stun.example.org")))
        transport.updateIceServers(servers)
        // The new servers land in the peer connection's configuration.
        assertEquals(servers, transport.handler.pc.configuration.iceServers)
        assertEquals("transport", transport.getStats()!!.stats["type"])

        // After close, the transport reports closed and sends Close to the app, and getStats and
        // restartIce throw IllegalStateException.
        transport.close()
        assertTrue(transport.closed)
        eventually { app.events.firstOrNull { it is SfuMediaEvents.Close } }
        assertThrows<IllegalStateException> { transport.getStats() }
        assertThrows<IllegalStateException> { transport.restartIce() }
    }
}
