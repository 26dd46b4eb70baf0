package io.evbenor.media.utils

/**
 * parseProfileLevelId checks these in order, and the first entry whose profile_idc and profile_iop
 * pattern both match decides the profile. profile_idc is decimal here, e.g. 66 is 0x42.
 */
val profilePatterns: List<ProfilePattern> =
    listOf<ProfilePattern>(
        ProfilePattern(66, BitPattern("x1xx0000"), H264Utils.profileConstrainedBaseline),
        ProfilePattern(77, BitPattern("1xxx0000"), H264Utils.profileConstrainedBaseline),
        ProfilePattern(88, BitPattern("11xx0000"), H264Utils.profileConstrainedBaseline),

        ProfilePattern(66, BitPattern("x0xx0000"), H264Utils.profileBaseline),
        ProfilePattern(88, BitPattern("10xx0000"), H264Utils.profileBaseline),

        ProfilePattern(77, BitPattern("0x0x0000"), H264Utils.profileMain),

        ProfilePattern(100, BitPattern("00000000"), H264Utils.profileHigh),
        ProfilePattern(100, BitPattern("00001100"), H264Utils.profileConstrainedHigh)

    )
