package io.evbenor.media.common

/**
 * Fixed reason strings for a closed transport and for disconnection cleanup.
 */
const val REASON_TRANSPORT_CLOSED: String = "transport closed";
const val REASON_DISCONNECTION_CLEANUP: String = "disconnection cleanup";
