/*
 * Holds an SDPObject, a JSON object and a content string, all reassignable.
 */
package io.evbenor.media.utils.sdp

import kotlinx.serialization.json.JsonObject

internal class ParseRegWrapper(var obj: SDPObject, var location: JsonObject, var content: String)
