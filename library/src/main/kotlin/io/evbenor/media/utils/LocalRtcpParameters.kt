/*
 * Holds three settings; mux is fixed once built and may stay null.
 */
package io.evbenor.media.utils

class LocalRtcpParameters(
    val mux: Boolean? = null,
    var cname: String = "",
    var reducedSize: Boolean = true
)
