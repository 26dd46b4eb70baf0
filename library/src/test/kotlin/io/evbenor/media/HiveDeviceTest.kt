/*
 * Runs a HiveDevice and its HiveTransports end to end against an in-process peer connection that
 * answers for the server. HiveApp listens on a transport's observer and answers connect, produce,
 * consumePeer and consume through the transport's externalObserver. It can also offer the tracks
 * of the consumers it was told about. Each test builds a transport with connected(), which wires
 * HiveApp before init and connect, then drives produce, consume, the data channel, ICE restart and
 * close through that loop and waits for the asynchronous results. The scope and the main
 * dispatcher are set up before each test and torn down after it.
 */
package io.evbenor.media

import io.evbenor.media.common.DCMessage
import io.evbenor.media.common.DCMessageChunked
import io.evbenor.media.hive.HiveConsumerCreationTaskException
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveConsumerStateObject
import io.evbenor.media.hive.HiveDevice
import io.evbenor.media.hive.HiveDeviceOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.HiveTransport
import io.evbenor.media.hive.HiveTransportOptions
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
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CopyOnWriteArrayList

/** Plays the app and the hive server for one transport, answering from what it sent. */
class HiveApp(val transport: HiveTransport, scope: CoroutineScope) {
    /**
     * The server's own peer connection: answer() and offerConsumers() both go through it, so its
     * descriptions follow every exchange with the transport.
     */
    val server = PeerConnection(RtcConfiguration())
    /**
     * Every event the transport emitted, in order; the tests search it by name for events such as
     * produce, connected and close.
     */
    val events = CopyOnWriteArrayList<HiveEmitData>()
    /** The consumers the server creates, by producer id: (consumer id, stream id, track id, kind). */
    val consumers = mutableMapOf<String, HiveConsumerStateObject>()
    /**
     * Counts produce events so each one gets a new id: the first is hive-producer-1, the second
     * hive-producer-2.
     */
    private var producers = 0

    init {
        // UNDISPATCHED starts the collect before the constructor returns, so the app is already
        // subscribed when connected() calls init and connect.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            transport.observer.collect { event ->
                events += event
                // Picks the reply by event name. consumePeer gets a copy of every consumer known
                // at that moment, consume gets the one for the requested producer id (or null),
                // and any other event gets no reply.
                val reply = when (event.eventName) {
                    "connect" -> HiveEmitData("returnConnect", answer(event.data as SessionDescription))
                    "produce" -> HiveEmitData("returnProduce", mapOf(
                        "answer" to answer((event.data as Map<*, *>)["offer"] as SessionDescription),
                        "producerId" to "hive-producer-${++producers}",
                    ))
                    "consumePeer" -> HiveEmitData("returnConsumePeer", consumers.toMap())
                    "consume" -> HiveEmitData("returnConsume", consumers[(event.data as Map<*, *>)["producerId"]])
                    else -> null
                }
                // Replies go back into the transport through externalObserver, which is how the
                // transport receives the server's side of each request.
                reply?.let { transport.externalObserver.emit(it) }
            }
        }
    }

    suspend fun answer(offer: SessionDescription) = server.answer(offer)

    /** The server sends the tracks of its consumers: its next offer carries them. */
    suspend fun offerConsumers(): SessionDescription {
        // Each consumer becomes a send-only transceiver carrying its track id, kind and stream id,
        // so the offer names the tracks the transport is waiting for.
        consumers.values.forEach {
            server.addTransceiver(
                MediaStreamTrack(it.trackId, it.kind), it.kind,
                CommonRtpTransceiverInit(RtpTransceiverDirection.SendOnly, listOf(MediaStream(it.streamId)))
            )
        }
        // The offer is set as the server's local description before it is returned, so an answer
        // to it can later be applied here.
        return server.createOffer(OfferAnswerOptions()).also { server.setLocalDescription(it) }
    }
}

@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
class HiveDeviceTest {
    /**
     * A single thread that serves as Dispatchers.Main, so code that runs on the main dispatcher
     * works under JUnit.
     */
    private val main = newSingleThreadContext("main")
    /**
     * SupervisorJob keeps one failing collector from cancelling the others in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @BeforeEach
    fun installMain() = Dispatchers.setMain(main)

    @AfterEach
    fun stop() {
        // Cancelling first stops every collector the test launched, before the main dispatcher and
        // its thread go away.
        scope.cancel()
        Dispatchers.resetMain()
        main.close()
    }

    /**
     * Lazy, so the device is first built inside a test body, after installMain has set
     * Dispatchers.Main.
     */
    private val device by lazy { HiveDevice(HiveDeviceOptions(), scope, TestLogger) }

    private suspend fun connected(send: Boolean): HiveApp {
        // An explicit empty ICE server list; the first test shows that options without it are
        // rejected with a NullPointerException.
        val options = HiveTransportOptions(iceServers = emptyList())
        val transport = if (send) device.createSendTransport(options) else device.createRecvTransport(options)
        // HiveApp is created before init and connect, so its collector is already there to answer
        // the connect request they send.
        val app = HiveApp(transport, scope)
        transport.init()
        transport.connect()
        return app
    }

    /**
     * Consumer state for HiveApp.consumers with stream id hive-stream; the tests later expect the
     * consumer id and track id back on the created consumer.
     */
    private fun state(consumer: String, track: String, kind: MediaStreamTrackKind) =
        HiveConsumerStateObject(consumer, track, "hive-stream", false, false, kind)

    @Test
    fun `C1 C2 transports are created and connect through the app`() = runBlocking<Unit> {
        val created = CopyOnWriteArrayList<HiveEmitData>()
        // The device observer is collected before the transport exists, so the newtransport event
        // emitted on creation is caught.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { device.observer.collect { created += it } }
        val app = connected(send = false)
        assertEquals("newtransport", eventually { created.firstOrNull() }.eventName)
        assertTrue(app.transport.connected)
        // connected, icecandidate and the final Connected state all arrive after connect returns,
        // so each one is awaited rather than checked at once.
        eventually { app.events.firstOrNull { it.eventName == "connected" } }
        eventually { app.events.firstOrNull { it.eventName == "icecandidate" } }
        assertEquals("Connected", eventually { app.events.lastOrNull { it.eventName == "connectionstatechange" } }.data.toString())

        // The server side opens the events data channel; what it sends reaches the transport as
        // datachannel events.
        val server = app.transport.handler.pc.openRemoteDataChannel("events")
        // A message whose chunks join into no valid message is dropped; the next one still arrives.
        server.send(Json.encodeToString(DCMessageChunked("broken", 1, 0, "{\"type\":")).encodeToByteArray())
        // chunk() wraps the message as a single complete chunk, so this one message arrives whole.
        server.send(chunk(DCMessage("room_state", mapOf("peers" to JsonPrimitive(2)))))
        // The event data is a map whose parsedMessage entry holds the decoded DCMessage.
        val message = eventually { app.events.firstOrNull { it.eventName == "datachannel" } }.data as Map<*, *>
        assertEquals("room_state", (message["parsedMessage"] as DCMessage).type)
        assertEquals("events", app.transport.getDataChannel("events")!!.label)
        assertThrows<NullPointerException> { device.createSendTransport(HiveTransportOptions()) }
    }

    @Test
    fun `C3 C4 produce and the producer's work`() = runBlocking<Unit> {
        val app = connected(send = true)
        val transport = app.transport
        val camera = MediaStreamTrack("camera", MediaStreamTrackKind.Video)
        // Three simulcast encodings, rids q0 to q2, each at 30 fps; the layer and framerate checks
        // below use them.
        val encodings = List(3) { CommonRtpEncodingParameters().apply { rid = "q$it"; maxFramerate = 30 } }
        val producer = transport.produce(HiveProducerOptions(camera, MediaStream("local"), encodings, null, null, null, null, mapOf("screenShare" to false)))
        assertEquals("hive-producer-1", producer.id)
        // The offer sent with the produce event has an msid line naming stream local and the
        // camera's track id.
        assertEquals(camera.id, Regex("a=msid:local (\\S+)").find(((app.events.first { it.eventName == "produce" }.data as Map<*, *>)["offer"] as SessionDescription).sdp)!!.groupValues[1])
        assertTrue(producer.ssrc != null)
        eventually { app.events.firstOrNull { it.eventName == "newproducer" } }

        producer.pause()
        assertFalse(camera.enabled)
        producer.resume()
        assertTrue(camera.enabled)
        // A null track detaches the sender; the producer keeps its track.
        producer.replaceTrack(null)
        // mapMidTransceiver is keyed by the producer's localId. After replaceTrack(null) its
        // sender has no track, while producer.track is still the camera.
        assertEquals(null to camera, transport.handler.mapMidTransceiver[producer.localId]!!.sender.track to producer.track)
        val ended = CopyOnWriteArrayList<HiveEmitData>()
        scope.launch(start = CoroutineStart.UNDISPATCHED) { producer.observer.collect { if (it.eventName == "trackended") ended += it } }
        val screen = MediaStreamTrack("screen", MediaStreamTrackKind.Video)
        producer.replaceTrack(screen)
        assertEquals(screen, producer.track)
        // Spatial layer 1 keeps encodings q0 and q1 active and turns q2 off; the framerate change
        // then sets 15 on all three.
        producer.setMaxSpatialLayer(1)
        producer.setRtpEncodingParameters(CommonRtpEncodingParameters().apply { maxFramerate = 15 })
        assertEquals(
            listOf(Triple("q0", true, 15), Triple("q1", true, 15), Triple("q2", false, 15)),
            transport.handler.mapMidTransceiver[producer.localId]!!.sender.parameters.encodings.map { Triple(it.rid, it.active, it.maxFramerate) }
        )
        // Stopping the current track gives exactly one trackended event; the camera, replaced
        // earlier, adds none.
        screen.stop()
        eventually { ended.firstOrNull() }
        assertEquals(1, ended.size)

        val closed = CopyOnWriteArrayList<Map<*, *>>()
        // Closing needs renegotiation. The close event carries an offer and a callback; this
        // collector answers the offer through the server and passes the answer to the callback.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            producer.observer.collect { event ->
                if (event.eventName != "close") return@collect
                val data = event.data as Map<*, *>
                @Suppress("UNCHECKED_CAST")
                (data["callback"] as suspend (SessionDescription) -> Any)(app.answer(data["offerSdp"] as SessionDescription))
                closed += data
            }
        }
        producer.close("done")
        assertEquals("done", eventually { closed.firstOrNull() }["reason"])
        // The transceiver leaves mapMidTransceiver only after that answer is applied, so the test
        // waits for it.
        assertTrue(eventually { if (transport.handler.mapMidTransceiver.isEmpty()) true else null })
        // After close, replaceTrack throws, while pause does nothing and paused stays false.
        assertThrows<IllegalStateException> { producer.replaceTrack(MediaStreamTrack("other", MediaStreamTrackKind.Video)) }
        producer.pause()
        assertFalse(producer.paused)

        // A camera again, beside the closed one's inactive section; its track starts disabled.
        val again = transport.produce(HiveProducerOptions(
            MediaStreamTrack("camera-2", MediaStreamTrackKind.Video).apply { enabled = false }, MediaStream("local"), null, null, null, null, null, null
        ))
        assertEquals("hive-producer-2", again.id)
        // The disabled track makes the new producer start paused, and the produce event tells the
        // server so. Its id is hive-producer-2 from the counter.
        assertEquals(true to true, again.paused to (app.events.last { it.eventName == "produce" }.data as Map<*, *>)["paused"])
    }

    @Test
    fun `C5 C6 consumePeer and consume give consumers once their tracks arrive`() = runBlocking<Unit> {
        val app = connected(send = false)
        val transport = app.transport
        // Only producer-a is known when consumePeer asks, so the reply lists one consumer;
        // producer-v is added afterwards for the single consume.
        app.consumers["producer-a"] = state("consumer-a", "track-a", MediaStreamTrackKind.Audio)
        val fromPeer = transport.consumePeer("peer-2", mapOf("source" to "peer"))
        app.consumers["producer-v"] = state("consumer-v", "track-v", MediaStreamTrackKind.Video)
        val single = transport.consume(HiveConsumerOptions(null, "producer-v", "peer-2", MediaStreamTrackKind.Video, false, emptyMap()))
        val offer = app.offerConsumers()
        // Both pending consumers complete only once this offer delivers their tracks.
        transport.setRemoteOffer(offer)

        val audio = withTimeout(5000) { fromPeer.single().await() }
        val video = withTimeout(5000) { single.await() }
        assertEquals("consumer-a" to "track-a", audio.id to audio.track.id)
        assertEquals("consumer-v" to "track-v", video.id to video.track.id)
        assertEquals(MediaStreamTrackKind.Video, video.kind)
        // The media ssrc, not its RTX one.
        assertEquals(Regex("a=ssrc-group:FID (\\d+)").find(offer.sdp)!!.groupValues[1].toLong(), video.ssrc)
        assertTrue(audio.ssrc != null)

        audio.pause()
        assertFalse(audio.track.enabled)
        audio.resume()
        assertTrue(audio.track.enabled)
        // A consumer's stats come back here as an empty list.
        assertEquals(emptyList<Any>(), audio.getStats())
        audio.close("done")
        // Once the audio consumer closes, only the video consumer's transceiver is left.
        assertTrue(eventually { if (transport.handler.mapMidTransceiver.keys == setOf(video.localId)) true else null })
        assertThrows<IllegalStateException> { audio.getStats() }
    }

    @Test
    fun `a consume whose track is late times out and is retried`() = runBlocking<Unit> {
        val app = connected(send = false)
        val transport = app.transport
        // The server knows this consumer but no track is offered before the wait, so the creation
        // task fails with isTimedOut set.
        app.consumers["producer-l"] = state("consumer-l", "track-l", MediaStreamTrackKind.Video)
        val failed = withTimeout(8000) {
            runCatching { transport.consumePeer("peer-3", emptyMap()).single().await() }.exceptionOrNull()
        } as HiveConsumerCreationTaskException
        assertTrue(failed.isTimedOut)
        // Retrying gives a new pending consumer; the offer sent after it delivers the track.
        val retried = transport.retryFailedConsumerCreationTasks(listOf(failed)).single()
        transport.setRemoteOffer(app.offerConsumers())
        assertEquals("consumer-l", withTimeout(5000) { retried.await() }.id)
        // A receive transport rejects produce.
        assertThrows<UnsupportedOperationException> {
            transport.produce(HiveProducerOptions(MediaStreamTrack("m", MediaStreamTrackKind.Audio), MediaStream("s"), null, null, null, null, null, null))
        }
    }

    @Test
    fun `C7 restart ICE, ICE servers, stats and close`() = runBlocking<Unit> {
        val app = connected(send = true)
        val transport = app.transport
        val before = transport.handler.pc.localDescription!!.sdp
        // restartIce returns an offer with new ICE credentials and a callback that applies the
        // server's answer.
        val restart = transport.restartIce()
        restart.callback(app.answer(restart.offerSdp))
        assertEquals(restart.offerSdp.sdp, transport.handler.pc.localDescription!!.sdp)
        // The old ice-ufrag line no longer appears in the offer, so the credentials changed.
        assertFalse(Regex("a=ice-ufrag:\\S+").find(before)!!.value in restart.offerSdp.sdp)

        val servers = listOf(IceServer(listOf("stun:stun.example.org")))
        transport.updateIceServers(servers)
        assertEquals(servers, transport.handler.pc.configuration.iceServers)
        assertEquals("transport", transport.getStats().stats["type"])

        // After close, the transport reports closed and sends close to the app, and getStats and
        // consumePeer throw IllegalStateException.
        transport.close()
        assertTrue(transport.closed)
        eventually { app.events.firstOrNull { it.eventName == "close" } }
        assertThrows<IllegalStateException> { transport.getStats() }
        assertThrows<IllegalStateException> { transport.consumePeer("peer", emptyMap()) }
    }
}
