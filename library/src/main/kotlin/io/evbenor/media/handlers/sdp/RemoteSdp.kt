/*
 * Builds and maintains the remote session description handed to a local WebRTC peer, held as an
 * SdpObject whose media list stays index-aligned with _mediaSections and with the indices stored
 * in _midToIndex. The constructor fills session-level fields and an empty BUNDLE group. send and
 * sendSctpAssociation create answer sections, while receive and receiveSctpAssociation create
 * offer sections. All four route through _addMediaSection or _replaceMediaSection, which update
 * the list, the map and the SDP media together. Reading sdp bumps the session version and
 * serializes, and ICE or DTLS updates are pushed into every existing section.
 */
package io.evbenor.media.handlers.sdp

import io.evbenor.media.DtlsParameters
import io.evbenor.media.DtlsRole
import io.evbenor.media.Group
import io.evbenor.media.IceCandidate
import io.evbenor.media.IceParameters
import io.evbenor.media.MsidSemantic
import io.evbenor.media.Origin
import io.evbenor.media.PlainRtpParameters
import io.evbenor.media.ProducerCodecOptions
import io.evbenor.media.SctpParameters
import io.evbenor.media.SdpObject
import io.evbenor.media.Timing
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.sdp.SDPUtils

class RemoteSdp(
    iceParameters: IceParameters,
    iceCandidates: List<IceCandidate>,
    dtlsParameters: DtlsParameters,
    sctpParameters: SctpParameters? = null,
    plainRtpParameters: PlainRtpParameters? = null,
    planB: Boolean = false
) {

    /**
     * These stored values become the defaults passed to every media section created later, so
     * updates made through updateIceParameters or updateDtlsRole reach sections built afterwards.
     */
    private var _iceParameters: IceParameters? = null
    private var _iceCandidates: List<IceCandidate>
    private var _dtlsParameters: DtlsParameters? = null
    private var _sctpParameters: SctpParameters? = null
    private var _plainRtpParameters: PlainRtpParameters? = null
    private var _planB: Boolean = false

    /**
     * Position i here, _sdpObject.media[i] and the index stored in _midToIndex describe the same
     * section. Closed sections stay in the list so that no index ever shifts.
     */
    private val _mediaSections: MutableList<MediaSection> = mutableListOf()
    private val _midToIndex: MutableMap<String, Int> = mutableMapOf()
    /**
     * Set once by the first _addMediaSection call. closeMediaSection only disables this mid and
     * never closes it.
     */
    private var _firstMid: String? = null

    private var _sdpObject: SdpObject? = null

    init {
        _iceParameters = iceParameters
        _iceCandidates = iceCandidates
        _dtlsParameters = dtlsParameters
        _sctpParameters = sctpParameters
        _plainRtpParameters = plainRtpParameters
        _planB = planB

        this._sdpObject = SdpObject(
            version = 0,
            origin = Origin(
                username = "mediasoup-client",
                sessionId = 10000L,
                sessionVersion = 0,
                netType = "IN",
                ipVer = 4,
                address = "0.0.0.0"
            ),
            name = "-",
            timing = Timing(
                start = 0,
                stop = 0
            ),
            media = mutableListOf()
        )

        if (iceParameters.iceLite) {
            this._sdpObject!!.icelite = "ice-lite"
        }

        this._sdpObject!!.msidSemantic = MsidSemantic(
            semantic = "WMS",
            token = "*"
        )

        // NOTE: We take the latest fingerprint.
        val numFingerprints: Int = dtlsParameters.fingerprints.size

        // Only the last fingerprint is written. With an empty fingerprints list the index becomes
        // -1 and the lookup throws.
        this._sdpObject!!.fingerprint = Fingerprint(
            type = dtlsParameters.fingerprints[numFingerprints - 1].algorithm,
            hash = dtlsParameters.fingerprints[numFingerprints - 1].value
        )

        // Only groups[0] is ever rewritten, by _regenerateBundleMids, so the list must keep this
        // BUNDLE group at index 0.
        this._sdpObject!!.groups = listOf(Group(type = "BUNDLE", mids = ""))

        // Use the plain RTP address in the origin if required.
        if (plainRtpParameters != null) {
            this._sdpObject?.origin?.address = plainRtpParameters.ip
            this._sdpObject?.origin?.ipVer = plainRtpParameters.ipVersion
        }
    }

    /**
     * Gets the sdp string.
     */
    val sdp: String
        get() {
            // Increase SDP version.
            _sdpObject?.origin?.sessionVersion = _sdpObject?.origin?.sessionVersion!! + 1

            // Every read has a side effect: starting from 0, the first read emits session version
            // 1 and the second emits 2.
            return SDPUtils.write(_sdpObject!!)
        }

    fun updateIceParameters(iceParameters: IceParameters) {
        this._iceParameters = iceParameters
        // Clears the ice-lite flag when the new parameters are not lite, rather than leaving the
        // old value.
        this._sdpObject?.icelite = if (iceParameters.iceLite) "ice-lite" else null

        for (mediaSection in this._mediaSections) {
            mediaSection.setIceParameters(iceParameters)
        }
    }

    fun updateDtlsRole(role: DtlsRole) {
        // The stored DTLS object is mutated in place, so sections created later also carry the new
        // role.
        this._dtlsParameters?.role = role

        for (mediaSection in this._mediaSections) {
            mediaSection.setDtlsRole(role)
        }
    }

    fun disableMediaSection(mid: String) {
        // An unknown mid throws. Disabling keeps the section in the list, keeps its mid in the map
        // and leaves BUNDLE untouched.
        val idx = this._midToIndex[mid] ?: throw Exception("no media section found with mid $mid")
        val mediaSection = this._mediaSections[idx]

        mediaSection.disable()
    }

    /**
     * Returns false when the mid is the first one and was only disabled, and true when the section
     * was closed. A closed section keeps its slot for later recycling and is dropped from BUNDLE.
     */
    fun closeMediaSection(mid: String): Boolean {
        val idx = this._midToIndex[mid] ?: throw Exception("no media section found with mid $mid")
        val mediaSection = this._mediaSections[idx]

        // NOTE: The first m section is only disabled, never closed.
        if (mid == this._firstMid) {
            disableMediaSection(mid)
            return false
        }

        mediaSection.close()

        // Regenerate BUNDLE mids.
        this._regenerateBundleMids()
        return true
    }

    fun send(
        offerMediaObject: MediaObject,
        reuseMid: String? = null,
        offerRtpParameters: LocalRtpParameters,
        answerRtpParameters: LocalRtpParameters,
        codecOptions: ProducerCodecOptions? = null,
        extmapAllowMixed: Boolean = false
    ) {

        val newMediaSection = AnswerMediaSection(
            iceParameters = this._iceParameters!!,
            iceCandidates = this._iceCandidates,
            dtlsParameters = this._dtlsParameters!!,
            planB = this._planB,
            plainRtpParameters = this._plainRtpParameters,
            offerMediaObject = offerMediaObject,
            offerRtpParameters = offerRtpParameters,
            answerRtpParameters = answerRtpParameters,
            codecOptions = codecOptions,
            extmapAllowMixed = extmapAllowMixed
        )

        // There are three cases. An explicit reuseMid overwrites that slot even if the new mid
        // differs. An unseen mid is appended. A known mid is replaced in place, and that path does
        // not rebuild BUNDLE mids.
        if (reuseMid != null) {
            this._replaceMediaSection(newMediaSection, reuseMid)
        } else if (!this._midToIndex.containsKey(newMediaSection.mid)) {
            this._addMediaSection(newMediaSection)
        } else {
            this._replaceMediaSection(newMediaSection, null)
        }
    }

    fun receive(
        mid: String,
        kind: RTCRtpMediaType,
        offerRtpParameters: LocalRtpParameters,
        streamId: String,
        trackId: String,
    ) {
        // If a section already exists for this mid, it is cast to OfferMediaSection and nothing
        // else changes. An AnswerMediaSection stored under the mid would make the cast throw.
        val idx = this._midToIndex[mid];
        var mediaSection: OfferMediaSection? = null

        if (idx != null) {
            mediaSection = this._mediaSections[idx] as OfferMediaSection
        }

        // Unified-Plan or different media kind.
        if (mediaSection == null) {
            val newMediaSection = OfferMediaSection(
                mIceParameters = this._iceParameters!!,
                iceCandidates = this._iceCandidates,
                dtlsParameters = this._dtlsParameters!!,
                sctpParameters = null,
                plainRtpParameters = this._plainRtpParameters,
                planB = this._planB,
                mid = mid,
                kind = RTCRtpMediaType.value(kind),
                offerRtpParameters = offerRtpParameters,
                streamId = streamId,
                trackId = trackId,
                oldDataChannelSpec = false
            )

            // Let's try to recycle a closed media section (if any).
            // NOTE: Yes, we can recycle a closed m=audio section with a new m=video.
            val oldMediaSection = this._mediaSections.find { it.closed }

            when {
                // The first closed section in list order is recycled. For example, with sections
                // [a open, b closed, c closed], slot 1 receives the new mid and b's mapping is
                // removed.
                oldMediaSection != null -> {
                    this._replaceMediaSection(newMediaSection, oldMediaSection.mid)
                }

                else -> {
                    this._addMediaSection(newMediaSection)
                }
            }

        }
    }

    fun sendSctpAssociation(
        offerMediaObject: MediaObject,
    ) {
        // Always appends and never recycles a closed slot, unlike receive.
        val mediaSection = AnswerMediaSection(
            iceParameters = this._iceParameters!!,
            iceCandidates = this._iceCandidates,
            dtlsParameters = this._dtlsParameters!!,
            plainRtpParameters = this._plainRtpParameters,
            offerMediaObject = offerMediaObject
        );

        this._addMediaSection(mediaSection);
    }

    fun receiveSctpAssociation(oldDataChannelSpec: Boolean = false) {
        // The mid is fixed to "datachannel". A second call appends another section and remaps
        // "datachannel" to the new index, leaving the earlier one in the list.
        val mediaSection = OfferMediaSection(
            mIceParameters = this._iceParameters!!,
            iceCandidates = this._iceCandidates,
            dtlsParameters = this._dtlsParameters!!,
            sctpParameters = this._sctpParameters,
            plainRtpParameters = this._plainRtpParameters,
            planB = false,
            mid = "datachannel",
            // NOTE: We force "application".
            kind = "application",
            oldDataChannelSpec = oldDataChannelSpec
        );

        this._addMediaSection(mediaSection);
    }

    /**
     * Mirrors the recycle choice in receive. Three open sections give (3, null), while a closed
     * section at index 1 with mid "1" gives (1, "1").
     */
    fun getNextMediaSectionIdx(): MediaSectionIdx {
        // If a closed media section is found, return its index.
        for (idx in _mediaSections.indices) {
            val mediaSection = _mediaSections[idx]

            if (mediaSection.closed) {
                return MediaSectionIdx(idx, mediaSection.mid)
            }
        }

        // If no closed media section is found, return next one.
        return MediaSectionIdx(_mediaSections.size, null)
    }

    /**
     * Assumes the constructor's BUNDLE group is still at index 0.
     */
    private fun _regenerateBundleMids() {
        val group = this._sdpObject!!.groups!![0] as Group

        // Closed sections are excluded but disabled ones remain. For example, mids "0", "1", "2"
        // with "1" closed yield "0 2".
        val filteredMids = this._mediaSections.filter { !it.closed }.map { it.mid }

        group.mids = filteredMids.joinToString(" ")
    }

    private fun _addMediaSection(newMediaSection: MediaSection) {
        // Only the first section ever added sets this.
        if (this._firstMid == null) {
            this._firstMid = newMediaSection.mid
        }

        // Add to the vector.
        this._mediaSections.add(newMediaSection)

        // Add to the map.
        this._midToIndex[newMediaSection.mid.toString()] = this._mediaSections.size - 1

        // Add to the SDP object.
        this._sdpObject?.media?.add(
            newMediaSection.getObject!!
        )

        // Regenerate BUNDLE mids.
        this._regenerateBundleMids()
    }

    private fun _replaceMediaSection(
        newMediaSection: MediaSection,
        reuseMid: String?
    ) {
        // Store it in the map.
        if (reuseMid != null) {
            // A missing reuseMid throws before anything is modified.
            val idx = this._midToIndex[reuseMid] ?: throw Exception("no media section found for reuseMid $reuseMid")
            val oldMediaSection = this._mediaSections[idx]

            // Replace the index in the vector with the new media section.
            this._mediaSections[idx] = newMediaSection;

            // Update the map.
            this._midToIndex.remove(oldMediaSection.mid);
            // The old mid is removed before the new one is stored. If both mids are equal, doing
            // it in the reverse order would delete the fresh entry.
            this._midToIndex[newMediaSection.mid.toString()] = idx;
            // Update the SDP object.
            this._sdpObject?.media?.set(
                idx,
                newMediaSection.getObject!!
            )

            // Regenerate BUNDLE mids.
            this._regenerateBundleMids()
        } else {
            // Without a reuseMid, the new section's mid must already be mapped. The map needs no
            // update because the mid is unchanged, and BUNDLE mids are not regenerated on this
            // path.
            val idx = this._midToIndex[newMediaSection.mid] ?: throw Exception(
                "no media section found with mid ${newMediaSection.mid}"
            )

            // Replace the index in the vector with the new media section.
            this._mediaSections[idx] = newMediaSection

            // Update the SDP object.
            this._sdpObject?.media?.set(
                idx,
                newMediaSection.getObject!!
            )
        }
    }
}
