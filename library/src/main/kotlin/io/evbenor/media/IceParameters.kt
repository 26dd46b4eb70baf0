package io.evbenor.media

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * All three fields lack defaults, so JSON missing any of them fails to decode.
 */
@Serializable
class IceParameters(
    @JsonNames("usernameFragment") var usernameFragment : String, // ICE username
    @JsonNames("password") var password : String, // ICE password
    @JsonNames("iceLite") var iceLite : Boolean // true if the sender is ICE Lite; false otherwise
) {
    companion object {

    }
}
