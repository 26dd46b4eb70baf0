/*
 * Checks H264Utils against profile-level-id strings: it parses them into a profile and a level,
 * writes them back, compares the profiles of two parameter maps and picks the level for an SDP
 * answer. Each case passes fixed ids and asserts the exact profile, level, id, null or exception
 * that comes back. The second test covers level 1b, ids that are rejected, and how levels are
 * ordered.
 */
package io.evbenor.media

import io.evbenor.media.utils.H264Utils
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class H264UtilsTest {
    @Test
    fun `D3 parses profile-level-ids and computes the answer's`() {
        // The !! asserts that parsing succeeds; writing the same value back gives the input, so
        // parse and toString round-trip for this id.
        val baseline = H264Utils.parseProfileLevelId("42e01f")!!
        assertEquals(H264Utils.profileConstrainedBaseline, baseline.profile)
        assertEquals(H264Utils.level3_1, baseline.level)
        assertEquals("42e01f", H264Utils.profileLevelIdtoString(baseline))
        assertEquals(H264Utils.profileHigh, H264Utils.parseProfileLevelId("640032")!!.profile)
        assertEquals(H264Utils.profileMain, H264Utils.parseProfileLevelId("4d001f")!!.profile)

        // The two ids differ only in their last two characters and the result is still true, so
        // only the profile is compared, not the level.
        assertTrue(H264Utils.isSameProfile(mapOf("profile-level-id" to "42e01f"), mapOf("profile-level-id" to "42e00a")))
        assertFalse(H264Utils.isSameProfile(mapOf("profile-level-id" to "42e01f"), mapOf("profile-level-id" to "640032")))
        // A missing id is the default, Constrained Baseline.
        assertTrue(H264Utils.isSameProfileJSON(mapOf(), mapOf("profile-level-id" to JsonPrimitive("42e01f"))))

        val local = mapOf("profile-level-id" to "42e01f")
        // Without level-asymmetry-allowed the answer takes the lower of the two levels: the remote
        // 42e01e is returned instead of the local 42e01f.
        assertEquals("42e01e", H264Utils.generateProfileLevelIdForAnswer(local, mapOf("profile-level-id" to "42e01e")))
        // With level-asymmetry-allowed set to "1" on both sides, the answer keeps the local level
        // even though the remote one is lower.
        val asymmetric = mapOf("profile-level-id" to "42e01f", "level-asymmetry-allowed" to "1")
        assertEquals(
            "42e01f",
            H264Utils.generateProfileLevelIdForAnswer(asymmetric, mapOf("profile-level-id" to "42e01e", "level-asymmetry-allowed" to "1"))
        )
        // This variant reads the remote values as JsonPrimitive, and the flag as the number 1
        // counts the same as the string "1". A higher remote level still gives the local one.
        assertEquals(
            "42e01f",
            H264Utils.generateProfileLevelIdForAnswerJSON2(
                asymmetric, mapOf("profile-level-id" to JsonPrimitive("42e02a"), "level-asymmetry-allowed" to JsonPrimitive(1))
            )
        )
        // With no profile-level-id on either side the result is null, not an exception.
        assertNull(H264Utils.generateProfileLevelIdForAnswer(mapOf(), mapOf()))
        // Different profiles on the two sides throw, unlike missing ids, which give null.
        assertThrows<Exception> { H264Utils.generateProfileLevelIdForAnswer(local, mapOf("profile-level-id" to "640032")) }
    }

    @Test
    fun `level 1b, unknown levels and profiles, and level order`() {
        val level1b = H264Utils.parseProfileLevelId("42f00b")!!
        assertEquals(H264Utils.level1_b, level1b.level)
        assertEquals("42f00b", H264Utils.profileLevelIdtoString(level1b))
        // Level 1b has no string form with High profile, so toString returns null instead of an
        // id.
        assertNull(H264Utils.profileLevelIdtoString(io.evbenor.media.utils.ProfileLevelId(H264Utils.profileHigh, H264Utils.level1_b)))
        // Parsing returns null rather than throwing for each id on these four lines: unrecognised
        // values, or too few characters.
        assertNull(H264Utils.parseProfileLevelId("42e0ff"))
        assertNull(H264Utils.parseProfileLevelId("000000"))
        assertNull(H264Utils.parseProfileLevelId("ffe01f"))
        assertNull(H264Utils.parseProfileLevelId("42e0"))
        // The second argument is a plain number: 1b ranks below 11 but not below 10.
        assertTrue(H264Utils.isLessLevel(H264Utils.level1_b, 11))
        assertFalse(H264Utils.isLessLevel(H264Utils.level1_b, 10))
        // Without asymmetry the answer never rises above the offer: 1b answers a 1.1 offer.
        assertEquals("42f00b", H264Utils.generateProfileLevelIdForAnswer(mapOf("profile-level-id" to "42f00b"), mapOf("profile-level-id" to "42e00b")))
        // Only level 1 is below 1b: a 1b offer caps a 3.1 local level at 1b.
        assertEquals("42f00b", H264Utils.generateProfileLevelIdForAnswer(mapOf("profile-level-id" to "42e01f"), mapOf("profile-level-id" to "42f00b")))
    }
}
