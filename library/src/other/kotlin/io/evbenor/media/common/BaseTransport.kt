/*
 * Base class taking transport options, a coroutine scope and a logger as private properties; it
 * declares no members of its own.
 */
package io.evbenor.media.common

import io.evbenor.media.hive.MediaInternalTransportOptions
import io.evbenor.media.utils.IMediaClientLogger
import kotlinx.coroutines.CoroutineScope

abstract class BaseTransport(
    private val options: MediaInternalTransportOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger
)
