/*
 * Holds integer start and stop values, serialized under those same JSON names.
 */
package io.evbenor.media

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
class Timing(@JsonNames("start") val start: Int, @JsonNames("stop") val stop: Int)
