package io.evbenor.media.handlers.sdp

import io.evbenor.media.utils.LocalRtpCodecParameters

/**
 * For example, "audio/opus" gives "opus". A mimeType without an audio/ or video/ prefix throws.
 */
fun getCodecName(codec: LocalRtpCodecParameters): String {
	val MIME_TYPE_REGEX = """^(audio|video)/(.+)""".toRegex()
	val mimeTypeMatch = MIME_TYPE_REGEX.findAll(codec.mimeType as String).toList()

	if (mimeTypeMatch.isEmpty()) {
		throw Exception("Invalid codec.mimeType")
	}

	return mimeTypeMatch[0].groups[2]?.value.toString()
}
