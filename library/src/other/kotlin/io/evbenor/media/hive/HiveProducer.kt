/*
 * Hive producer that adds tracing to BaseProducer. It passes its options, scope and logger to the
 * base class, then logs its id, local id and kind when it is constructed.
 */
package io.evbenor.media.hive

import io.evbenor.media.common.BaseProducer
import io.evbenor.media.common.MediaInternalProducerOptions
import io.evbenor.media.utils.IMediaClientLogger
import kotlinx.coroutines.CoroutineScope

class HiveProducer(
    private val options: MediaInternalProducerOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger,
) : BaseProducer(options, coroutineScope, logger) {

    init {
        logger.traceLog("DyteMediaClient: HiveProducer: init: id: $id, localId: $localId, kind: $kind")
    }
}
