/*
 * Device configuration whose default handler factory comes from HiveUnifiedPlan.createFactory().
 */
package io.evbenor.media.hive

import io.evbenor.media.hive.handlers.HiveHandlerInterface
import io.evbenor.media.hive.handlers.HiveUnifiedPlan

typealias HandlerFactory = () -> HiveHandlerInterface
/**
 * A default argument is evaluated on each constructor call that omits it.
 */
class HiveDeviceOptions(
  val handlerName: String = "UnifiedPlan",
  val handlerFactory: HandlerFactory = HiveUnifiedPlan.createFactory()
)
