/*
 * Lists six connection states, from New to Closed, in declaration order.
 */
package io.evbenor.media.hive

enum class HiveConnectionState {
    New, Connecting, Connected, Failed, Disconnected, Closed
}
