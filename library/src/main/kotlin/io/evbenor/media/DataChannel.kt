package io.evbenor.media

import io.evbenor.media.common.BoltSendType
import io.evbenor.media.common.DCMessage
import io.evbenor.media.common.DCMessageChunked
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.UUIDUtils
import io.evbenor.webrtc.DataChannel as RTCDataChannel

import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * A wrapper class for WebRTC DataChannel that provides additional functionality like
 * request-response cycles, message chunking for large payloads, and error handling.
 * This class handles internal message protocol versioning and caching of chunked messages.
 *
 * @property rtcDataChannel The underlying WebRTC DataChannel instance
 * @property logger Logger instance for debugging and error tracking
 */
class DataChannel(
    /**
     * The underlying WebRTC DataChannel instance that this class wraps
     */
    val rtcDataChannel: RTCDataChannel,
    /**
     * Logger instance for debugging and error tracking
     */
    internal val logger: IMediaClientLogger
) {
    /**
     * The label of the underlying WebRTC DataChannel
     */
    val label: String
        get() = rtcDataChannel.label

    /**
     * Map of pending requests to their CompletableDeferred responses
     */
    private val pendingRequests: MutableMap<String, CompletableDeferred<DCMessage>> =
        mutableMapOf()

    /**
     * Lock for thread-safe access to pending requests and cache
     */
    private val channelLock = ReentrantLock()

    /**
     * Version number of the server's protocol being used
     */
    private var serverProtocolVersion: Double = 1.0

    /**
     * Cache for storing chunked messages, by chunk index, until they can be reassembled
     */
    private val dataChannelCache: MutableMap<String, MutableMap<Int, DCMessageChunked>> =
        mutableMapOf()

    /**
     * Sends a message through the data channel, handling chunking for large payloads
     *
     * @param dcMessage The message to be sent
     * @return Whether the message, or each of its chunks, was sent
     */
    suspend fun send(dcMessage: DCMessage) = withContext(Dispatchers.Default) {
        val messageJsonString = Json.encodeToString(dcMessage)
        if (messageJsonString.length > MAX_CHUNK_SIZE) {
            // Split the message into chunks if it exceeds the maximum chunk size
            val rawChunks = messageJsonString.chunked(MAX_CHUNK_SIZE - 200)
            val totalChunks = rawChunks.size
            val messageId = UUIDUtils.getRandom()
            rawChunks.withIndex().all { (index, chunk) ->
                val chunkedDCMessage = DCMessageChunked(messageId, totalChunks, index, chunk)
                val chunkJsonString = Json.encodeToString(chunkedDCMessage)
                logger.traceLog("DC.send::sending message chunk: $chunkJsonString")
                rtcDataChannel.send(chunkJsonString.encodeToByteArray())
            }
        } else {
            logger.traceLog("DC.send::sending message: $messageJsonString")
            rtcDataChannel.send(messageJsonString.encodeToByteArray())
        }
    }

    /**
     * Sends a request and waits for a response, handling timeouts and errors
     *
     * @param data The request message to send
     * @return The response message
     * @throws Exception if the request times out or fails
     */
    suspend fun request(data: DCMessage) = withContext(Dispatchers.Default) {
        val request: DCMessage = createRequest(data)
        val id: String = request.bolt?.id ?: throw Exception("Bolt id not found")
        val requestDeferred = CompletableDeferred<DCMessage>(coroutineContext[Job])
        val pendingRequestsCount = channelLock.withLock {
            pendingRequests[id] = requestDeferred
            pendingRequests.size
        }
        try {
            // Sent like any message: in chunks when it is above the chunk size.
            val isSent = send(request)
            if (!isSent) {
                throw Exception("Failed to send request")
            }
            // Wait for the response with a timeout
            return@withContext withTimeout((1000 * (5 + pendingRequestsCount * 0.1)).toLong()) {
                requestDeferred.await()
            }
        } catch (_: TimeoutCancellationException) {
            requestDeferred.cancel()
            throw Exception("Request timeout")
        } catch (e: Exception) {
            requestDeferred.cancel()
            throw e
        } finally {
            channelLock.withLock {
                pendingRequests.remove(id)
            }
        }
    }

    /**
     * Sends a response to a previously received request
     *
     * @param id The ID of the request to respond to
     * @param message The response message
     * @return The result of sending the response
     */
    suspend fun respond(id: String, message: DCMessage) = withContext(Dispatchers.Default) {
        val responseDCMessage = createResponse(id, message)
        send(responseDCMessage)
    }

    /**
     * Sends an error response for a specific request
     *
     * @param id The ID of the request that caused the error
     * @param error The exception that occurred
     * @return The result of sending the error response
     */
    suspend fun sendError(id: String, error: Exception) = withContext(Dispatchers.Default) {
        val errorPayload: Map<String, JsonElement> = mapOf(
            KEY_ERROR to JsonPrimitive(error.message),
            KEY_BOLT to createBoltPayload(id, BoltSendType.RESPONSE)
        )
        val errorDCMessage = DCMessage(DC_MESSAGE_TYPE_ERROR, errorPayload)
        send(errorDCMessage)
    }

    /**
     * Closes the data channel and cancels any pending requests
     */
    fun close() {
        try {
            rtcDataChannel.close()
        } catch (_: Exception) {
        }

        channelLock.withLock {
            pendingRequests.values.forEach { deferred ->
                deferred.cancel(CancellationException("DataChannel closed"))
            }
            pendingRequests.clear()
        }
    }

    /**
     * Processes an incoming message, handling chunked messages and responses
     *
     * @param dcMessageChunked The potentially chunked message to process
     * @return The complete message if it is not handled internally, otherwise null
     */
    fun processMessage(dcMessageChunked: DCMessageChunked): DCMessage? {
        // Handle chunked messages by collecting all chunks before processing
        if (dcMessageChunked.count <= 0 ||
            dcMessageChunked.chunkIndex < 0 ||
            dcMessageChunked.chunkIndex >= dcMessageChunked.count
        ) {
            logger.traceWarning("DC.processMessage::invalid chunk index or count")
            return null
        }
        val cachedMessageChunks = channelLock.withLock {
            // Chunks are kept as they arrive; the declared count allocates nothing.
            val cachedMessage = dataChannelCache.getOrPut(dcMessageChunked.id) { mutableMapOf() }
            if (cachedMessage.values.any { it.count != dcMessageChunked.count }) {
                logger.traceWarning("DC.processMessage::chunk count mismatch")
                return null
            }
            cachedMessage[dcMessageChunked.chunkIndex] = dcMessageChunked
            cachedMessage.toMap()
        }
        if (cachedMessageChunks.size != dcMessageChunked.count) {
            return null
        }

        val messageString = (0 until dcMessageChunked.count).joinToString("") { cachedMessageChunks[it]?.chunk ?: "" }

        // Clean up the cache after reassembling the complete message
        channelLock.withLock {
            dataChannelCache.remove(dcMessageChunked.id)
        }

        val message: DCMessage
        try {
            message = Json.decodeFromString<DCMessage>(messageString)
        } catch (_: Exception) {
            logger.traceWarning("DC.processMessage::incoming message corrupted")
            val deferred = channelLock.withLock {
                pendingRequests[dcMessageChunked.id]
            }
            deferred?.completeExceptionally(Exception("Response data for request ${dcMessageChunked.id} corrupted"))
            return null
        }
        if (Companion.isBoltHandshake(message)) {
            processBoltHandshake(message)
            return null
        } else {
            val bolt = message.bolt ?: return message
            val deferred = channelLock.withLock {
                serverProtocolVersion = bolt.version
                pendingRequests[bolt.id]
            }
            if (deferred != null) {
                // Handle response to a pending request
                processResponse(message, deferred)
                return null
            }
            return message
        }
    }

    /**
     * Processes a bolt handshake message and sends a pong response
     *
     * @param boltHandshakeDCMessage The handshake message to process
     */
    private fun processBoltHandshake(boltHandshakeDCMessage: DCMessage) {
        val id = boltHandshakeDCMessage.bolt?.id ?: DCMessage.generateId(8)
        val dcMessage = DCMessage(
            BOLT_IDENTIFIER, mapOf("message" to JsonPrimitive("pong"))
        )
        val handshakeResponse = createResponse(id, dcMessage)
        rtcDataChannel.send(serialise(handshakeResponse))
    }

    /**
     * Processes a response to a pending request
     *
     * @param dcMessage The response message
     * @param requestDeferred The deferred object waiting for this response
     */
    private fun processResponse(
        dcMessage: DCMessage,
        requestDeferred: CompletableDeferred<DCMessage>
    ) {
        logger.traceLog("DC.processResponse::request id: ${dcMessage.bolt?.id}, complete response: ${dcMessage}")
        if (dcMessage.type == DC_MESSAGE_TYPE_ERROR) {
            val errorMessage = (dcMessage.payload[KEY_ERROR] as? JsonPrimitive)?.contentOrNull
                ?: "Error response for request ${dcMessage.bolt?.id}"
            requestDeferred.completeExceptionally(Exception(errorMessage))
        } else {
            requestDeferred.complete(withoutInternalBoltFields(dcMessage))
        }
    }

    companion object {
        private const val MAX_CHUNK_SIZE: Int = 16 * 1024
        private const val BOLT_IDENTIFIER: String = "_bolt"
        private const val ERROR_IDENTIFIER: String = "error"
        private const val KEY_BOLT: String = "_bolt"
        private const val KEY_ERROR: String = "error"
        private const val DC_MESSAGE_TYPE_BOLT: String = "_bolt"
        private const val DC_MESSAGE_TYPE_ERROR = "error"

        /**
         * Creates a request message with bolt metadata
         *
         * @param data The original message to be wrapped
         * @return A message with bolt metadata for request-response tracking
         * @throws IllegalStateException if bolt fields are already present
         */
        internal fun createRequest(data: DCMessage): DCMessage {
            if (data.payload[KEY_BOLT]?.let { it !is JsonNull } == true) {
                throw IllegalStateException("rpc fields are internal values")
            }
            return DCMessage(
                data.type,
                data.payload + mapOf(
                    KEY_BOLT to createBoltPayload(
                        DCMessage.generateId(),
                        BoltSendType.REQUEST
                    )
                )
            )
        }

        /**
         * Determines if a message is a bolt handshake message
         */
        private fun isBoltHandshake(dcMessage: DCMessage): Boolean {
            return dcMessage.type == BOLT_IDENTIFIER || dcMessage.type == "handshake"
        }

        /**
         * Creates a response message with bolt metadata
         *
         * @param id The ID of the request being responded to
         * @param data The response message
         * @return A message with bolt metadata for request-response tracking
         * @throws IllegalStateException if bolt fields are already present
         */
        internal fun createResponse(id: String, data: DCMessage): DCMessage {
            if (data.payload[KEY_BOLT]?.let { it !is JsonNull } == true) {
                throw IllegalStateException("rpc fields are internal values")
            }
            return DCMessage(
                data.type,
                data.payload + mapOf(
                    KEY_BOLT to createBoltPayload(
                        id,
                        BoltSendType.RESPONSE
                    )
                )
            )
        }

        /**
         * Creates the bolt metadata payload
         */
        private fun createBoltPayload(id: String, type: BoltSendType): JsonObject {
            return buildJsonObject {
                put("id", id)
                put("type", type.toString())
                put("version", 1.0)
            }
        }

        /**
         * Removes internal bolt fields from a message
         */
        private fun withoutInternalBoltFields(dcMessage: DCMessage): DCMessage {
            return dcMessage.copy(payload = dcMessage.payload.minus(KEY_BOLT))
        }

        /**
         * Serializes a DCMessage to a ByteArray
         */
        internal fun serialise(dcMessage: DCMessage): ByteArray {
            return Json.encodeToString(dcMessage).encodeToByteArray()
        }

        fun getRequestId(dcMessage: DCMessage): String {
            return dcMessage.bolt?.id ?: ""
        }
    }
}
