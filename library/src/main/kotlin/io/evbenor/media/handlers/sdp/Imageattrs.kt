/*
 * Immutable serializable record of an integer pt and four strings: dir1, attrs1, dir2, attrs2.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JsonNames aliases equal the property names, so they add no decode keys.
 */
@Serializable
class Imageattrs constructor(
    @JsonNames("pt")
    val pt: Int,
    @JsonNames("dir1")
    val dir1: String,
    @JsonNames("attrs1")
    val attrs1: String,
    @JsonNames("dir2")
    val dir2: String,
    @JsonNames("attrs2")
    val attrs2: String
) {
}
