/*
 * Serializable record of an id, a send type and a version defaulting to VERSION.
 */
package io.evbenor.media.hive

import kotlinx.serialization.Serializable

@Serializable
data class Bolt(val id: String, val type: BoltSendType, val version: Double = VERSION) {
  companion object {
    const val VERSION = 1.0
  }
}
