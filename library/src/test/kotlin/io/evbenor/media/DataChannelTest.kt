/*
 * Tests the DataChannel wrapper over a linked pair of in-memory data channels: `local` is wrapped,
 * and its `remote` end plays the server. Two collectors started in `init` keep the traffic
 * flowing. Frames arriving at `local` are decoded as chunks and fed to `processMessage`. Frames
 * arriving at the server end are queued as text for `next()`. Each server reply is built by
 * `reply` and framed by `chunk` before it goes back, so `request` resolves only through that
 * inbound path.
 */
package io.evbenor.media

import io.evbenor.media.common.DCMessage
import io.evbenor.media.common.DCMessageChunked
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import io.evbenor.webrtc.DataChannel as RtcDataChannel

class DataChannelTest {
    /**
     * SupervisorJob keeps one failed collector from cancelling the other; the whole scope is
     * cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val local = RtcDataChannel("events", 1)
    private val server = local.remote
    private val channel = DataChannel(local, TestLogger)
    /**
     * Unlimited capacity means the server-side collector's `send` never suspends, so frames can't
     * back up while a test is busy elsewhere.
     */
    private val received = Channel<String>(Channel.UNLIMITED)

    init {
        // The app's side hands each incoming chunk to the wrapper, as the transport does.
        scope.launch { local.onMessage.collect { channel.processMessage(Json.decodeFromString<DCMessageChunked>(it.decodeToString())) } }
        // Each raw frame the wrapper sends is stored as a string, so a test can decode it either
        // as a whole DCMessage or as a DCMessageChunked.
        scope.launch { server.onMessage.collect { received.send(it.decodeToString()) } }
    }

    @AfterEach
    fun stop() = scope.cancel()

    /**
     * Waits at most 5000 ms for the next outbound frame and throws a timeout exception when none
     * comes, so a missing send fails the test instead of hanging it.
     */
    private suspend fun next(): String = withTimeout(5000) { received.receive() }

    @Test
    fun `B9 send, request and response, respond and sendError`() = runBlocking<Unit> {
        channel.send(DCMessage("notify", mapOf("peers" to JsonArray(listOf(JsonPrimitive("a"))))))
        // A small message arrives as a single plain DCMessage frame, not wrapped as a chunk.
        assertEquals(DCMessage("notify", mapOf("peers" to JsonArray(listOf(JsonPrimitive("a"))))), Json.decodeFromString<DCMessage>(next()))

        val big = DCMessage("big", mapOf("text" to JsonPrimitive("x".repeat(40_000))))
        channel.send(big)
        // The 40,000-character payload is expected to yield exactly three chunks; joining their
        // text in index order must give back the original message's JSON.
        val chunks = List(3) { Json.decodeFromString<DCMessageChunked>(next()) }
        assertEquals(listOf(0, 1, 2), chunks.map { it.chunkIndex })
        assertEquals(big, Json.decodeFromString<DCMessage>(chunks.joinToString("") { it.chunk }))

        // This server coroutine starts running only once `request` suspends waiting for its
        // answer; the outgoing request must carry a REQUEST bolt.
        val response = launch {
            val request = Json.decodeFromString<DCMessage>(next())
            assertEquals("REQUEST", request.bolt!!.type.name)
            server.send(chunk(reply(request, "get_room", mapOf("room" to JsonPrimitive("r1")))))
        }
        // `request` resolves to the reply message, and its payload is the one the server sent.
        assertEquals(mapOf("room" to JsonPrimitive("r1")), channel.request(DCMessage("get_room", emptyMap())).payload)
        response.join()

        // A request above the chunk size goes out in chunks too.
        val chunked = launch {
            val parts = List(3) { Json.decodeFromString<DCMessageChunked>(next()) }
            server.send(chunk(reply(Json.decodeFromString(parts.joinToString("") { it.chunk }), "put_room", emptyMap())))
        }
        channel.request(DCMessage("put_room", mapOf("text" to JsonPrimitive("x".repeat(40_000)))))
        chunked.join()

        // A reply of type "error" makes `request` throw, with the payload's "error" text as the
        // exception message.
        val refused = launch {
            val request = Json.decodeFromString<DCMessage>(next())
            server.send(chunk(reply(request, "error", mapOf("error" to JsonPrimitive("no such room")))))
        }
        assertEquals("no such room", assertThrows<Exception> { channel.request(DCMessage("get_room", emptyMap())) }.message)
        refused.join()

        // `respond` stamps the message with a bolt carrying the given id and type RESPONSE.
        channel.respond("req-1", DCMessage("answer", mapOf("ok" to JsonPrimitive(true))))
        val answer = Json.decodeFromString<DCMessage>(next())
        assertEquals("req-1" to "RESPONSE", answer.bolt!!.id to answer.bolt!!.type.name)
        channel.sendError("req-2", Exception("failed"))
        val error = Json.decodeFromString<DCMessage>(next())
        assertEquals("error", error.type)
        assertEquals("failed", error.payload["error"]!!.jsonPrimitive.content)
        // A message that already carries a RESPONSE bolt is refused by `request` with
        // IllegalStateException.
        assertThrows<IllegalStateException> { channel.request(answer) }
    }

    @Test
    fun `chunks are reassembled in any order and unanswered requests time out`() = runBlocking<Unit> {
        val text = Json.encodeToString(DCMessage("event", mapOf("n" to JsonPrimitive(1))))
        val parts = text.chunked(10)
        // The encoded message is cut into 10-character pieces, numbered 0 to n-1, each stating the
        // total count.
        val chunks = parts.mapIndexed { i, part -> DCMessageChunked("msg", parts.size, i, part) }
        // Feeding every piece except index 0 in reverse order returns null each time; the message
        // is only complete once the last missing piece arrives.
        chunks.drop(1).reversed().forEach { assertNull(channel.processMessage(it)) }
        assertEquals(DCMessage("event", mapOf("n" to JsonPrimitive(1))), channel.processMessage(chunks[0]))
        // An index equal to the total count (2 of 2) is out of range and yields null rather than a
        // message.
        assertNull(channel.processMessage(DCMessageChunked("bad", 2, 2, "")))

        // No coroutine answers this request here, so it fails with "Request timeout".
        assertEquals("Request timeout", assertThrows<Exception> { channel.request(DCMessage("ping", emptyMap())) }.message)
    }
}
