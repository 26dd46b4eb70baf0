/*
 * Abstract consumer base that privately keeps options, a coroutine scope and a logger; its
 * internal constructor means only this module can subclass it.
 */
package io.evbenor.media.common

import io.evbenor.media.utils.IMediaClientLogger
import kotlinx.coroutines.CoroutineScope

abstract class BaseConsumer internal constructor(
    private val options: MediaConsumerOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger
)
{
}
