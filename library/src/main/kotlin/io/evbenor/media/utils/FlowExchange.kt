package io.evbenor.media.utils

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

/**
 * Emits a request and waits for the first value on [answers] that [isAnswer] accepts. [answers]
 * keeps no replay, so it is subscribed before the request goes out and an answer given at once is
 * heard.
 */
internal suspend fun <T> MutableSharedFlow<T>.exchange(
    request: T,
    answers: Flow<T>,
    isAnswer: suspend (T) -> Boolean
): T = coroutineScope {
    val answer = async(start = CoroutineStart.UNDISPATCHED) { answers.first(isAnswer) }
    emit(request)
    answer.await()
}
