// Stand-in of the WebRTC engine (the host, which no registry serves): streams, tracks and data
// channels. It carries no media and opens no sockets.
package io.evbenor.webrtc

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.takeWhile
import java.util.UUID

enum class MediaStreamTrackKind { Audio, Video }

sealed class MediaStreamTrackState {
    object Live : MediaStreamTrackState()
    object Ended : MediaStreamTrackState()
}

class MediaStream(val id: String = UUID.randomUUID().toString())

class MediaStreamTrack(val id: String = UUID.randomUUID().toString(), val kind: MediaStreamTrackKind) {
    var enabled: Boolean = true
    internal val ended = MutableStateFlow(false)

    fun stop() {
        ended.value = true
    }
}

val MediaStreamTrack.readyState: MediaStreamTrackState
    get() = if (ended.value) MediaStreamTrackState.Ended else MediaStreamTrackState.Live

/** Emits once when the track is stopped, then completes. */
val MediaStreamTrack.onEnded: Flow<Unit>
    get() = ended.filter { it }.take(1).map { }

/**
 * Hot event stream: every event is kept for later collectors too, and `end()` completes it for
 * all of them.
 */
internal class EventFlow<T : Any> {
    private val shared = MutableSharedFlow<Any>(replay = 1024)
    private object End

    val flow: Flow<T> = shared.takeWhile { it !== End }.map {
        @Suppress("UNCHECKED_CAST")
        it as T
    }

    fun emit(value: T) {
        shared.tryEmit(value)
    }

    fun end() {
        shared.tryEmit(End)
    }
}

/**
 * One end of a channel. Both ends of a negotiated pair are linked: what one sends, the other
 * receives in order, buffered until `onMessage` is collected. `remote` is the other end, held by
 * the remote peer (the test or example playing the server).
 */
class DataChannel(val label: String, val id: Int) {
    private val inbox = Channel<ByteArray>(Channel.UNLIMITED)
    private val opened = EventFlow<Unit>()
    private val closed = EventFlow<Unit>()
    private val errors = EventFlow<String>()
    private var open = true
    private var peer: DataChannel? = null

    val onOpen: Flow<Unit> get() = opened.flow
    val onClose: Flow<Unit> get() = closed.flow
    val onError: Flow<String> get() = errors.flow
    val onMessage: Flow<ByteArray> get() = inbox.receiveAsFlow()

    val remote: DataChannel
        get() = peer ?: DataChannel(label, id).also {
            peer = it
            it.peer = this
        }

    init {
        opened.emit(Unit)
        opened.end()
    }

    fun send(data: ByteArray): Boolean {
        if (!open) return false
        remote.inbox.trySend(data)
        return true
    }

    fun close() {
        if (!open) return
        open = false
        closed.emit(Unit)
        closed.end()
        errors.end()
        inbox.close()
        peer?.close()
    }
}
