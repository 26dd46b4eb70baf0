/*
 * Immutable record linking profile_idc and a profile_iop BitPattern to profile.
 */
package io.evbenor.media.utils

class ProfilePattern(
    val profile_idc: Int,
    val profile_iop: BitPattern,
    val profile: Int,
)
