/*
 * Holds two constants, OS and MIS, each set to 1024.
 */
package io.evbenor.media.handlers

class SCTP_NUM_STREAMS {
    companion object {
        const val OS = 1024
        const val MIS = 1024
    }
}
