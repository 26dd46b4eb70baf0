/*
 * Holds a sequence of regex matches, a JSON object, and an optional name and field list, all
 * reassignable.
 */
package io.evbenor.media.utils.sdp

import kotlin.sequences.Sequence
import kotlin.text.MatchResult
import kotlinx.serialization.json.JsonObject

internal class AttachPropertiesWrapper(
    var match: Sequence<MatchResult>,
    var location: JsonObject,
    var rawName: String?,
    var fields: List<Field>?
)
