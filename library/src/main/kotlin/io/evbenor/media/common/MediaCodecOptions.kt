package io.evbenor.media.common

/** MediaCodecs configuration */
class MediaCodecOptions(val name: String, val parameters: List<String>?)
