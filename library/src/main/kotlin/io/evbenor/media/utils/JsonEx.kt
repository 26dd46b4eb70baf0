/*
 * Copy-on-write helpers for kotlinx JsonObject and JsonArray: each copies the receiver, changes
 * the copy and returns a new element, so the receiver stays unchanged and callers must keep the
 * result.
 */
package io.evbenor.media.utils

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun JsonObject.extend(elem: JsonObject): JsonObject {
    val map = this.toMutableMap()
    // Keys in elem overwrite equal keys already present, e.g. {"a":1,"b":2} extended by {"b":3}
    // gives {"a":1,"b":3}.
    elem.forEach { (key, je) -> map[key] = je }
    return JsonObject(map)
}

fun JsonObject.update(key: String, value: JsonElement): JsonObject {
    val map = this.toMutableMap()
    map[key] = value
    return JsonObject(map)
}

fun JsonObject.update(key: String, value: String): JsonObject {
    val map = this.toMutableMap()
    map[key] = JsonPrimitive(value)
    return JsonObject(map)
}

fun JsonObject.update(key: String, value: Int): JsonObject {
    val map = this.toMutableMap()
    map[key] = JsonPrimitive(value)
    return JsonObject(map)
}

fun JsonObject.update(key: String, value: Long): JsonObject {
    val map = this.toMutableMap()
    map[key] = JsonPrimitive(value)
    return JsonObject(map)
}

fun JsonArray.append(value: JsonElement): JsonArray {
    val list = this.toMutableList()
    list.add(value)
    return JsonArray(list)
}

fun JsonArray.update(index: Int, value: JsonElement): JsonArray {
    val list = this.toMutableList()
    // The index must lie within 0 until size; set never grows the list, so an out-of-range index
    // throws.
    list[index] = value
    return JsonArray(list)
}
