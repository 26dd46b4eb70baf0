/*
 * Builds and edits the MediaObject behind one SDP media section. The constructor copies in ICE
 * credentials, candidates and a DTLS role, with subclasses supplying mid and the DTLS role
 * handling. Later, disable and close null out the same stream fields to strip the section, and
 * close also zeroes the port. getCodecName is a standalone helper that takes the subtype from a
 * codec's mimeType.
 */
package io.evbenor.media.handlers.sdp

import io.evbenor.media.DtlsParameters
import io.evbenor.media.DtlsRole
import io.evbenor.media.IceCandidate
import io.evbenor.media.IceParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.RtpHeaderDirection

abstract class MediaSection(
    iceParameters: IceParameters? = null,
    iceCandidates: List<IceCandidate>? = null,
    dtlsParameters: DtlsParameters? = null,
    planB: Boolean,
) {
    private var _planB: Boolean? = null

    var _mediaObject: MediaObject = MediaObject()
    var getObject: MediaObject? = null

    abstract var mid: String?

    // A section counts as closed once its port has been set to 0.
    var closed: Boolean = false
        get() = _mediaObject.port == 0

    init {
        _planB = planB
        _mediaObject = MediaObject()
        iceParameters?.let {
            setIceParameters(it)
        }
        iceCandidates?.let {
            _mediaObject?.candidates = it.toMutableList()
        }
        dtlsParameters?.let {
            setDtlsRole(it.role)
        }
        mid = _mediaObject?.mid
        // getObject points at the same MediaObject instance, so edits made through _mediaObject
        // show up there unless _mediaObject itself is reassigned.
        getObject = _mediaObject
    }

    fun setIceParameters(iceParameters: IceParameters) {
        _mediaObject?.iceUfrag = iceParameters.usernameFragment
        _mediaObject?.icePwd = iceParameters.password
    }

    abstract fun setDtlsRole(role: DtlsRole)

    /**
     * Unlike close, this leaves the port and extmapAllowMixed alone, so closed stays false after
     * disabling.
     */
    fun disable() {
        _mediaObject?.direction = RtpHeaderDirection.Inactive
        _mediaObject?.ext = null
        _mediaObject?.ssrcs = null
        _mediaObject?.ssrcGroups = null
        _mediaObject?.simulcast = null
        _mediaObject?.simulcast_03 = null
        _mediaObject?.rids = null
    }

    fun close() {
        _mediaObject?.direction = RtpHeaderDirection.Inactive
        _mediaObject?.port = 0
        _mediaObject?.ext = null
        _mediaObject?.ssrcs = null
        _mediaObject?.ssrcGroups = null
        _mediaObject?.simulcast = null
        _mediaObject?.simulcast_03 = null
        _mediaObject?.rids = null
        _mediaObject?.extmapAllowMixed = null
    }
}

/**
 * Returns the subtype after the media type, so "video/VP8" gives "VP8"; a mimeType not starting
 * with audio/ or video/ throws.
 */
fun getCodecName(codec: LocalRtpCodecParameters): String {
	val MIME_TYPE_REGEX = """^(audio|video)/(.+)""".toRegex()
	val mimeTypeMatch = MIME_TYPE_REGEX.findAll(codec.mimeType).toList()

	if (mimeTypeMatch.isEmpty()) {
		throw Exception("Invalid codec.mimeType")
	}

	return mimeTypeMatch[0].groups[2]?.value.toString()
}
