package io.evbenor.media.utils

import io.evbenor.media.utils.sdp.toIntIfInt
import kotlinx.serialization.json.JsonPrimitive

/**
 * Helpers for negotiating the H264 profile-level-id fmtp parameter. Each rule has variants for
 * plain string maps and for JsonPrimitive maps.
 */
class H264Utils {
    companion object {
        /**
         * These are internal profile identifiers, not profile_idc values. profilePatterns maps
         * profile_idc and constraint bits onto them.
         */
        private const val ProfileConstrainedBaseline = 1
        private const val ProfileBaseline = 2
        private const val ProfileMain = 3
        private const val ProfileConstrainedHigh = 4
        private const val ProfileHigh = 5

        /**
         * Levels equal their level_idc, e.g. 31 for level 3.1. Level1_b is 0, which is no
         * level_idc, so it only arises from level_idc 11 plus the constraint set 3 flag.
         */
        private const val Level1_b = 0
        private const val Level1 = 10
        private const val Level1_1 = 11
        private const val Level1_2 = 12
        private const val Level1_3 = 13
        private const val Level2 = 20
        private const val Level2_1 = 21
        private const val Level2_2 = 22
        private const val Level3 = 30
        private const val Level3_1 = 31
        private const val Level3_2 = 32
        private const val Level4 = 40
        private const val Level4_1 = 41
        private const val Level4_2 = 42
        private const val Level5 = 50
        private const val Level5_1 = 51
        private const val Level5_2 = 52

        /**
         * This bit in the middle (profile_iop) byte turns level_idc 11 into level 1b.
         */
        private const val ConstraintSet3Flag = 0x10

        /**
         * Builds a byte from the first 8 characters, with the first character as the top bit:
         * ("1", "x1xx0000") gives 0x40. Shorter strings throw, and characters past the eighth are
         * ignored.
         */
        fun byteMaskString(c: String, str: String): Int {
            return (if (str[0].toString() == c) 1 shl 7 else 0) or
                    (if (str[1].toString() == c) 1 shl 6 else 0) or
                    (if (str[2].toString() == c) 1 shl 5 else 0) or
                    (if (str[3].toString() == c) 1 shl 4 else 0) or
                    (if (str[4].toString() == c) 1 shl 3 else 0) or
                    (if (str[5].toString() == c) 1 shl 2 else 0) or
                    (if (str[6].toString() == c) 1 shl 1 else 0) or
                    (if (str[7].toString() == c) 1 shl 0 else 0)
        }

        /**
         * Same answer rule as generateProfileLevelIdForAnswer, with local params as strings and
         * remote params as JSON. A missing key on one side counts as the default profile-level-id.
         * Throws when either side fails to parse or the profiles differ.
         */
        fun generateProfileLevelIdForAnswerJSON2(
            local_supported_params: Map<String, String> = mapOf(),
            remote_offered_params: Map<String, JsonPrimitive?> = mapOf()
        ): String? {
            // If both local and remote params do not contain profile-level-id, they are
            // both using the default profile. In this case, don't return anything.
            if (local_supported_params["profile-level-id"] == null &&
                remote_offered_params["profile-level-id"] == null
            ) {
                println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | no profile-level-id in local and remote params")
                return null
            }

            // Parse profile-level-ids.
            val local_profile_level_id: ProfileLevelId? = parseSdpProfileLevelId(local_supported_params)
            val remote_profile_level_id: ProfileLevelId? = parseSdpProfileLevelIdJSON(remote_offered_params)
            // The local and remote codec must have valid and equal H264 Profiles.
            if (local_profile_level_id == null) throw Exception("invalid local_profile_level_id")

            if (remote_profile_level_id == null) throw Exception("invalid remote_profile_level_id")

            if (local_profile_level_id.profile != remote_profile_level_id.profile)
                throw Exception("H264 Profile mismatch")

            // Parse level information
            val level_asymmetry_allowed: Boolean =
                isLevelAsymmetryAllowed(local_supported_params) &&
                        isLevelAsymmetryAllowedJSON(remote_offered_params)

            val local_level: Int = local_profile_level_id.level
            val remote_level: Int = remote_profile_level_id.level
            // Example: local 3.1 and remote 3.0 without asymmetry give 3.0. With asymmetry allowed
            // on both sides, the answer keeps local 3.1 even though it is above the offer.
            val min_level: Int = minLevel(local_level, remote_level)
            // Determine answer level. When level asymmetry is not allowed, level upgrade
            // is not allowed, i.e., the level in the answer must be equal to or lower
            // than the level in the offer.
            val answer_level: Int = if (level_asymmetry_allowed) local_level else min_level
            println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | result: [profile:${local_profile_level_id.profile}, level:${answer_level}")
            return profileLevelIdtoString(
                ProfileLevelId(
                    local_profile_level_id.profile,
                    answer_level
                )
            )
        }

        // Parse profile level id that is represented as a string of 3 hex bytes.
        // Nothing will be returned if the string is not a recognized H264
        // profile level id.
        fun parseProfileLevelId(str: String?): ProfileLevelId? {

            // The string should consist of 3 bytes in hexadecimal format.
            if (str?.length != 6) return null

            // Non-hex characters make toInt throw NumberFormatException instead of returning null.
            val profile_level_id_numeric: Int = str.toInt(16)

            // "000000" is rejected explicitly.
            if (profile_level_id_numeric == 0) return null

            // Separate into three bytes.
            val level_idc: Int = profile_level_id_numeric and 0xff
            // Example: "42e01f" splits into profile_idc 0x42 (66), profile_iop 0xe0 and level_idc
            // 0x1f (31).
            val profile_iop: Int = profile_level_id_numeric shr 8 and 0xff // Constraint sets
            val profile_idc: Int = profile_level_id_numeric shr 16 and 0xff // Profile IDC (eg 42 for Constrained Baseline profile)

            // Parse level based on level_idc and constraint set 3 flag.
            val level: Int =
                when (level_idc) {
                    // Level 1b shares level_idc 11 with level 1.1, and only the constraint set 3
                    // flag tells them apart.
                    Level1_1 ->
                        if (profile_iop and ConstraintSet3Flag != 0) Level1_b else Level1_1
                    Level1, Level1_2, Level1_3, Level2, Level2_1, Level2_2, Level3, Level3_1, Level3_2, Level4, Level4_1, Level4_2, Level5, Level5_1, Level5_2 ->
                        level_idc
                    else ->  {  // Unrecognized level_idc.
                        println("MEDIASOUP: H264Utils: parseProfileLevelId() | unrecognized level_idc:${level_idc}'")
                        return null
                    }
                }
            // Parse profile_idc/profile_iop into a Profile enum.

            for (pattern: ProfilePattern in profilePatterns) {
                // The first matching pattern wins, so the order of profilePatterns decides
                // overlapping cases.
                if (profile_idc == pattern.profile_idc && pattern.profile_iop.isMatch(profile_iop)) return ProfileLevelId(pattern.profile, level)
            }
            println("MEDIASOUP: H264Utils: parseProfileLevelId() | unrecognized profile_idc/profile_iop combination")
            return null
        }

        /**
         * Only the exact string "1" enables asymmetry. A missing key or "0" disables it.
         */
        fun isLevelAsymmetryAllowed(params: Map<String, String> = mapOf()): Boolean {
            val level_asymmetry_allowed: String? = params["level-asymmetry-allowed"]

            return level_asymmetry_allowed == "1"
        }

        /**
         * Accepts content "1" or any content that toIntIfInt turns into 1. A missing key gives
         * false.
         */
        fun isLevelAsymmetryAllowedJSON(params: Map<String, JsonPrimitive?> = mapOf()): Boolean {
            val level_asymmetry_allowed: String? = params["level-asymmetry-allowed"]?.content
            val level_asymmetry_allowed_int =
                toIntIfInt(level_asymmetry_allowed)
            return (level_asymmetry_allowed_int != null && level_asymmetry_allowed_int == 1) || level_asymmetry_allowed == "1"
        }

        /**
         * An absent key yields defaultProfileLevelId() rather than null. Null here means the value
         * is present but unparseable.
         */
        fun parseSdpProfileLevelId(params: Map<String, String> = mapOf()): ProfileLevelId? {
            val profile_level_id: String? = params["profile-level-id"]
            return if (profile_level_id?.toString() == null) defaultProfileLevelId() else parseProfileLevelId(
                profile_level_id?.toString()
            )
        }

        /**
         * An absent key yields defaultProfileLevelId(). A present value that fails parsing yields
         * null.
         */
        fun parseSdpProfileLevelIdJSON(params: Map<String, JsonPrimitive?> = mapOf()): ProfileLevelId? {
            // The value is a hex string, so read its content instead of parsing it as a number.
            val profile_level_id: String? = params["profile-level-id"]?.content
            return if (profile_level_id == null) defaultProfileLevelId() else parseProfileLevelId(
                profile_level_id?.toString()
            )
        }

        // Compare H264 levels and handle the level 1b case.
        fun isLessLevel(a: Int, b: Int): Boolean {
            // Level 1b ranks between 1 and 1.1, so it is lower than every level except 1 and
            // itself.
            if (a == Level1_b) return b != Level1 && b != Level1_b
            // Only level 1 is below 1b.
            if (b == Level1_b) return a == Level1
            return a < b
        }

        /**
         * On equal levels this returns b. Examples: minLevel(Level1_b, Level1_1) is Level1_b, and
         * minLevel(Level1, Level1_b) is Level1.
         */
        fun minLevel(a: Int, b: Int): Int {
            return if (isLessLevel(a, b)) a else b
        }

        /**
         * Returns null for an unknown profile, or for level 1b with a High profile. Callers may
         * therefore get null even after profiles matched.
         */
        fun profileLevelIdtoString(profile_level_id: ProfileLevelId): String? {
            // Handle special case level == 1b.
            if (profile_level_id.level == Level1_b) {
                // Each string ends in level_idc 0b (11) and sets the 0x10 flag in the middle byte,
                // which parseProfileLevelId reads back as Level1_b.
                return when (profile_level_id.profile) {
                    ProfileConstrainedBaseline -> "42f00b"
                    ProfileBaseline -> "42100b"
                    ProfileMain -> "4d100b"
                    // Level 1_b is not allowed for other profiles.
                    else -> {
                        println("MEDIASOUP: H264Utils: profileLevelidToString() | Level 1_b not is allowed for profile:${profile_level_id.profile}")
                        return null
                    }
                }
            }

            val profile_idc_iop_string: String?

            when (profile_level_id.profile) {
                ProfileConstrainedBaseline -> profile_idc_iop_string = "42e0"
                ProfileBaseline -> profile_idc_iop_string = "4200"
                ProfileMain -> profile_idc_iop_string = "4d00"
                ProfileConstrainedHigh -> profile_idc_iop_string = "640c"
                ProfileHigh -> profile_idc_iop_string = "6400"
                else -> {
                    println("MEDIASOUP: H264Utils: profileLevelIdToString() | unrecognized profile:${profile_level_id.profile}")
                    return null
                }
            }
            // The level is written as a two-digit hex level_idc: 31 becomes "1f", and 10 becomes
            // "a" before being padded to "0a".
            var levelStr: String = profile_level_id.level.toString(16)

            if (levelStr.length == 1) levelStr = "0${levelStr}"

            return "${profile_idc_iop_string}${levelStr}"
        }

        /**
         * Variant that takes JSON params for both sides. Level asymmetry is read with
         * isLevelAsymmetryAllowedJSON on both maps.
         */
        fun generateProfileLevelIdForAnswerJSON(
            local_supported_params: Map<String, JsonPrimitive?> = mapOf(),
            remote_offered_params: Map<String, JsonPrimitive?> = mapOf()
        ): String? {
            // If both local and remote params do not contain profile-level-id, they are
            // both using the default profile. In this case, don't return anything.
            if (local_supported_params["profile-level-id"] == null &&
                remote_offered_params["profile-level-id"] == null
            ) {
                println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | no profile-level-id in local and remote params")
                return null
            }
            // Parse profile-level-ids.
            val local_profile_level_id: ProfileLevelId? = parseSdpProfileLevelIdJSON(local_supported_params)
            val remote_profile_level_id: ProfileLevelId? = parseSdpProfileLevelIdJSON(remote_offered_params)
            // The local and remote codec must have valid and equal H264 Profiles.
            if (local_profile_level_id == null) throw Exception("invalid local_profile_level_id")
            if (remote_profile_level_id == null) throw Exception("invalid remote_profile_level_id")
            if (local_profile_level_id.profile != remote_profile_level_id.profile)
                throw Exception("H264 Profile mismatch")
            // Parse level information
            val level_asymmetry_allowed: Boolean =
                isLevelAsymmetryAllowedJSON(local_supported_params) &&
                        isLevelAsymmetryAllowedJSON(
                            remote_offered_params
                        )
            val local_level: Int = local_profile_level_id.level
            val remote_level: Int = remote_profile_level_id.level
            val min_level: Int = minLevel(local_level, remote_level)
            // Determine answer level. When level asymmetry is not allowed, level upgrade
            // is not allowed, i.e., the level in the answer must be equal to or lower
            // than the level in the offer.
            val answer_level: Int = if (level_asymmetry_allowed) local_level else min_level
            println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | result: [profile:${local_profile_level_id.profile}, level:${answer_level}")
            return profileLevelIdtoString(
                ProfileLevelId(
                    local_profile_level_id.profile,
                    answer_level
                )
            )
        }

        /**
         * Builds the answer's profile-level-id from local support and the remote offer. Returns
         * null when neither side has the key, and throws on unparseable ids or differing profiles.
         * Otherwise it answers with the local profile and the negotiated level. For example, local
         * "42e01f" and remote "42e01e" without asymmetry give "42e01e".
         */
        fun generateProfileLevelIdForAnswer(
            local_supported_params: Map<String, String> = mapOf(),
            remote_offered_params: Map<String, String> = mapOf()
        ): String? {
            // If both local and remote params do not contain profile-level-id, they are
            // both using the default profile. In this case, don't return anything.
            if (local_supported_params["profile-level-id"] == null &&
                remote_offered_params["profile-level-id"] == null
            ) {
                println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | no profile-level-id in local and remote params")
                return null
            }
            // Parse profile-level-ids.
            val local_profile_level_id: ProfileLevelId? = parseSdpProfileLevelId(local_supported_params)
            val remote_profile_level_id: ProfileLevelId? = parseSdpProfileLevelId(remote_offered_params)
            // The local and remote codec must have valid and equal H264 Profiles.
            if (local_profile_level_id == null) throw Exception("invalid local_profile_level_id")
            if (remote_profile_level_id == null) throw Exception("invalid remote_profile_level_id")
            if (local_profile_level_id.profile != remote_profile_level_id.profile)
                throw Exception("H264 Profile mismatch")
            // Parse level information
            val level_asymmetry_allowed: Boolean = isLevelAsymmetryAllowed(local_supported_params) && isLevelAsymmetryAllowed(remote_offered_params)
            val local_level: Int = local_profile_level_id.level
            val remote_level: Int = remote_profile_level_id.level
            val min_level: Int = minLevel(local_level, remote_level)
            // Determine answer level. When level asymmetry is not allowed, level upgrade
            // is not allowed, i.e., the level in the answer must be equal to or lower
            // than the level in the offer.
            val answer_level: Int = if (level_asymmetry_allowed) local_level else min_level
            println("MEDIASOUP: H264Utils: generateProfileLevelIdForAnswer() | result: [profile:${local_profile_level_id.profile}, level:${answer_level}")
            return profileLevelIdtoString(
                ProfileLevelId(
                    local_profile_level_id.profile,
                    answer_level
                )
            )
        }



        /**
         * True only when both ids parse to the same profile. Levels are ignored, and two maps
         * without the key match as the default.
         */
        fun isSameProfileJSON(params1: Map<String, JsonPrimitive?>, params2: Map<String, JsonPrimitive?>): Boolean {
            val profile_level_id_1: ProfileLevelId? = parseSdpProfileLevelIdJSON(params1)
            val profile_level_id_2: ProfileLevelId? = parseSdpProfileLevelIdJSON(params2)
            // Compare H264 profiles, but not levels.
            return (
                    profile_level_id_1 != null &&
                            profile_level_id_2 != null &&
                            profile_level_id_1.profile == profile_level_id_2.profile
                    )
        }

        /**
         * Same as isSameProfileJSON, for string maps.
         */
        fun isSameProfile(params1: Map<String, String>, params2: Map<String, String>): Boolean {
            val profile_level_id_1: ProfileLevelId? = parseSdpProfileLevelId(params1)
            val profile_level_id_2: ProfileLevelId? = parseSdpProfileLevelId(params2)
            // Compare H264 profiles, but not levels.
            return (
                    profile_level_id_1 != null &&
                            profile_level_id_2 != null &&
                            profile_level_id_1.profile == profile_level_id_2.profile
                    )
        }

        /**
         * Mixed variant that takes params1 as strings and params2 as JSON.
         */
        fun isSameProfileJSON2(params1: Map<String, String>, params2: Map<String, JsonPrimitive?>): Boolean {
            val profile_level_id_1: ProfileLevelId? = parseSdpProfileLevelId(params1)
            val profile_level_id_2: ProfileLevelId? = parseSdpProfileLevelIdJSON(params2)
            // Compare H264 profiles, but not levels.
            return (
                    profile_level_id_1 != null &&
                            profile_level_id_2 != null &&
                            profile_level_id_1.profile == profile_level_id_2.profile
                    )
        }

/**
 * Public read-only views of the private constants, used by profilePatterns outside this class.
 */
val constraintSet3Flag: Int
get() = ConstraintSet3Flag

val level1_b: Int
get() = Level1_b

val level1: Int
get() = Level1

val level1_1: Int
get() = Level1_1

val level1_2: Int
get() = Level1_2

val level1_3: Int
get() = Level1_3

val level2: Int
get() = Level2

val level2_1: Int
get() = Level2_1

val level2_2: Int
get() = Level2_2

val level3: Int
get() = Level3

val level3_1: Int
get() = Level3_1

val level3_2: Int
get() = Level3_2

val level4: Int
get() = Level4

val level4_1: Int
get() = Level4_1

val level4_2: Int
get() = Level4_2

val level5: Int
get() = Level5

val level5_1: Int
get() = Level5_1

val level5_2: Int
get() = Level5_2

val profileConstrainedBaseline: Int
get() = ProfileConstrainedBaseline

val profileBaseline: Int
get() = ProfileBaseline

val profileMain: Int
get() = ProfileMain

val profileConstrainedHigh: Int
get() = ProfileConstrainedHigh

val profileHigh: Int
get() = ProfileHigh



        /**
         * Used whenever profile-level-id is absent: Constrained Baseline at level 3.1.
         */
        fun defaultProfileLevelId(): ProfileLevelId {
            return ProfileLevelId(profileConstrainedBaseline, level3_1)
        }

    }
}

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
