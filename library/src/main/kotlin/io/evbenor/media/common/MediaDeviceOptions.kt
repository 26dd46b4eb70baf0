/*
 * Device settings, defaulting to the UnifiedPlan handler name and factory.
 */
package io.evbenor.media.common

data class MediaDeviceOptions(
    val handlerName: String = "UnifiedPlan",
    val handlerFactory: () -> MediaHandlerInterface = MediaUnifiedPlan.createFactory(),
)
