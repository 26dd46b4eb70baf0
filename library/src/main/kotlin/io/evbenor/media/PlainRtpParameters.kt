/*
 * Holds a plain RTP endpoint's IP, port and IP version; assigning ipVersion accepts only 4 or 6.
 */
package io.evbenor.media

class PlainRtpParameters(
    val ip: String,
    _ipVersion: Int,
    val port: Int,
) {
    var ipVersion: Int = _ipVersion
        set(value) {
            when (value) {
                4 -> field = value;6 -> field = value;else -> throw Exception("only 4 or 6")
            }
        }
}
