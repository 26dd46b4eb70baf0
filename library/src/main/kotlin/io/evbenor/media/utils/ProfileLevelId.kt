/*
 * Immutable pair of an integer profile value and level value.
 */
package io.evbenor.media.utils

class ProfileLevelId(val profile: Int, val level: Int)
