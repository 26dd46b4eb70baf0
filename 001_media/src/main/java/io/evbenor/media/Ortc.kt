package io.evbenor.media

val RTP_PROBATOR_MID = "probator"

val RTP_PROBATOR_SSRC = 1234

/**
 * 127 is the top of the RTP dynamic payload type range, 96–127.
 */
val RTP_PROBATOR_CODEC_PAYLOAD_TYPE = 127
