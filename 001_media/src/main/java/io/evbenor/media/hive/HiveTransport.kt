package io.evbenor.media.hive

/**
 * A single constant keeps every use of this reason text identical.
 */
const val REASON_TRANSPORT_CLOSED = "transport closed"
