/*
 * Base for emitted payloads; each instance carries one MediaEvents value.
 */
package io.evbenor.media.common

abstract class MediaEmitData(
    val event: MediaEvents
)
