/*
 * Event record: a name plus an optional, reassignable payload.
 */
package io.evbenor.media.hive

class HiveEmitData(val eventName: String, var data: Any? = null)
