/*
 * Wraps one read-only string value so it can be serialized to and from JSON.
 */
package io.evbenor.media

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Invalid(@JsonNames("value") val value : String) {
    companion object {

    }
}
