/*
 * Each call builds a new HiveUnifiedPlan with its own main-dispatcher coroutine scope and the
 * stored, possibly null, logger.
 */
package io.evbenor.media.hive.handlers

import io.evbenor.media.utils.IMediaClientLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class HiveUnifiedPlanFactory(private val logger: IMediaClientLogger?) :
    () -> HiveUnifiedPlan {
    override fun invoke(): HiveUnifiedPlan = HiveUnifiedPlan(CoroutineScope(Dispatchers.Main), logger)
}
