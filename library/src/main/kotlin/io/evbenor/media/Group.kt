/*
 * Serializes a fixed type string paired with a mids string that can be reassigned after
 * construction.
 */
package io.evbenor.media

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Group(
    @JsonNames("type") val type : String,
    @JsonNames("mids") var mids : String
) {


    companion object {

    }
}
