/*
 * Accepts only "returnProduce" events, the answers that produceInternal waits for.
 */
package io.evbenor.media.hive

internal val returnProduceEventFilter: suspend (HiveEmitData) -> Boolean =
    { it.eventName == "returnProduce" }
