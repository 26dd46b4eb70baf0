/*
 * A Cloudflare producer that adds nothing to BaseProducer except a trace log when it is
 * constructed.
 */
package io.evbenor.media.cloudflare

import io.evbenor.media.common.BaseProducer
import io.evbenor.media.common.MediaInternalProducerOptions
import io.evbenor.media.utils.IMediaClientLogger
import kotlinx.coroutines.CoroutineScope

internal class CfProducer(
    private val options: MediaInternalProducerOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger,
) : BaseProducer(options, coroutineScope, logger) {
    /**
     * Runs after the BaseProducer constructor, so id, localId and kind are already set when
     * logged.
     */
    init {
        logger.traceLog("DyteMediaClient: CfProducer: init: id: $id, localId: $localId, kind: $kind")
    }
}
