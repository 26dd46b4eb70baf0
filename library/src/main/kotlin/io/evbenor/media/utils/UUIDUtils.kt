/*
 * Produces a new random version 4 UUID as its standard hyphenated string.
 */
package io.evbenor.media.utils

import java.util.UUID

class UUIDUtils {
    companion object {
        fun getRandom(): String = UUID.randomUUID().toString()
    }
}
