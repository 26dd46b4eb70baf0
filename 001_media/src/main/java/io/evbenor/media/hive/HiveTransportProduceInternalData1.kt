package io.evbenor.media.hive

/**
 * True only for "returnProduce" events; every other event name gives false.
 */
internal val hiveTransportProduceInternalData1: suspend (HiveEmitData) -> Boolean =
    { it.eventName == "returnProduce" }
