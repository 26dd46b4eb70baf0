/*
 * Holds one source-filter entry as five plain strings for kotlinx.serialization; none has a
 * default, so decoding fails if any field is absent.
 */
package io.evbenor.media.handlers.sdp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class SourceFilter(
    @JsonNames("filterMode")
    val filterMode: String,
    @JsonNames("netType")
    val netType: String,
    @JsonNames("addressTypes")
    val addressTypes: String,
    @JsonNames("destAddress")
    val destAddress: String,
    @JsonNames("srcList")
    val srcList: String,
)
