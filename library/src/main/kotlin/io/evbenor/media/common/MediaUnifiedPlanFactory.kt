/*
 * Each call builds a fresh MediaUnifiedPlan with a new main-dispatcher coroutine scope and the
 * factory's logger.
 */
package io.evbenor.media.common

import io.evbenor.media.utils.IMediaClientLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class MediaUnifiedPlanFactory(private val logger: IMediaClientLogger?) :
    () -> MediaUnifiedPlan {
    override fun invoke(): MediaUnifiedPlan {
        return MediaUnifiedPlan(CoroutineScope(Dispatchers.Main), logger)
    }

}
