/*
 * Lists the states an SFU media connection can be in.
 */
package io.evbenor.media.common

enum class SfuMediaConnectionState {
    New, Connecting, Connected, Failed, Disconnected, Closed
}
