@file:JvmName("SDPUtilsKt")

package io.evbenor.media.utils.sdp

import kotlinx.serialization.json.Json

val json = Json { ignoreUnknownKeys = true }

/**
 * Null, non-numeric text, and numbers outside Int range all give null. "4294967296" fits a Long,
 * so it is logged before returning null.
 */
fun toIntIfInt(v: String?): Int? {
    if (v == null) return null
    try {
        v.toInt()
    } catch (e: Exception) {
        try {
            v.toLong()
            println("ERROR toInt failed but toLong succeeded for $v")
        } catch (e1: Exception) {
        }
        return null
    }

    return v.toInt()
}
