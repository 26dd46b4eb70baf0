/*
 * Parses SDP text into an SdpObject by building a kotlinx JSON tree and then decoding it, and
 * renders single SDP lines back from such a tree. parse walks the text line by line and looks up
 * each line's type letter in a grammar decoded once from grammar. It hands regex rules to
 * parseReg, which creates the target slot and calls attachProperties to copy the matched groups
 * into it as strings or numbers. JsonObject values are immutable, so every step returns an updated
 * copy, and callers must read the wrapper's location back after each call. toIntIfInt decides
 * which values become numbers.
 */
package io.evbenor.media.utils.sdp

import io.evbenor.media.SdpObject
import io.evbenor.media.utils.append
import io.evbenor.media.utils.extend
import io.evbenor.media.utils.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put


class SDPUtils {
    companion object {
        /**
         * Grammar keyed by line-type letter, where each entry is a list of SDPObject rules tried
         * in order on every line of that type. It is decoded once, on the companion's first use.
         */
        private val responseModel = json.decodeFromString<SDPWrapper>(grammar)
        private val innerOrder = listOf("i'", "c", "b", "a")
        private val outerOrder = listOf("v", "o", "s", "i", "u", "e", "p", "c", "b", "t", "r", "z", "a")

        /**
         * Writes values from each regex match into ap.location. With a rawName and at most one
         * field, the value goes under rawName: group 1 if present, otherwise the whole match. A
         * String is kept only while the key is absent, so the first match wins, while an Int
         * overwrites, so the last match wins. Otherwise field i takes group i+1 under the field's
         * own name.
         */
        private fun attachProperties(ap: AttachPropertiesWrapper) {
            if (ap.rawName != null && !(ap.fields != null && ap.fields!!.count() > 1)) {
                ap.match.forEach { si ->
                    val elem = if (si.groups.isEmpty()) {
                        si.value
                    } else {
                        si.groups[1]?.value
                    }

                    val field = ap.fields!![0]
                    when (field.type) {
                        "String" -> {
                            if (elem != null && ap.location[ap.rawName!!] == null) {
                                ap.location = ap.location.update(ap.rawName!!, elem)
                            }
                        }

                        "Int" -> {
                            // Text that is not a valid Int leaves the key unset rather than
                            // storing a string.
                            val elemInt = toIntIfInt(elem)
                            if (elemInt != null) {
                                ap.location = ap.location.update(ap.rawName!!, elemInt)
                            }
                        }
                    }
                }
            } else if (ap.fields != null) {
                ap.match.forEach { si ->
                    for (i in 0..si.groups.size) {
                        // getOrNull skips groups that have no matching field, so extra capture
                        // groups are ignored.
                        val field = ap.fields!!.getOrNull(i) ?: continue

                        // Group 0 is the whole match, hence the +1: field 0 takes the first
                        // capture group.
                        val elem = si.groups[i + 1]?.value

                        when (field.type) {
                            "String" -> {
                                if (elem != null) {
                                    ap.location = ap.location.update(field.name, elem)
                                }
                            }

                            "Int" -> {
                                val elemInt = toIntIfInt(elem)
                                if (elemInt != null) {
                                    ap.location = ap.location.update(field.name, elemInt)
                                }
                            }

                            "Long" -> {
                                ap.location = ap.location.update(field.name, elem!!.toLong())
                            }

                        }
                    }
                }
            }
        }

        /**
         * Applies one regex grammar rule to a line's content and leaves the updated tree in
         * pg.location. With push, the target is a fresh object appended to the array under push;
         * with name, it is the object under name; otherwise it is the current location itself.
         */
        private fun parseReg(pg: ParseRegWrapper) {
            val needsBlank = pg.obj.name != null
            // Slots are created only when missing, so repeated lines append to the same array or
            // reuse the same object.
            if (pg.obj.push != null && pg.location[pg.obj.push] == null) {
                pg.location = pg.location.update(pg.obj.push!!, buildJsonArray { })
            } else if (needsBlank && pg.location[pg.obj.name] == null) {
                pg.location = pg.location.update(pg.obj.name!!, buildJsonObject { })
            }

            var keyLocation: JsonObject
            try {
                keyLocation = if (pg.obj.push != null) {
                    buildJsonObject { }
                } else if (needsBlank) {
                    // If an earlier line already stored a plain value under this name, the cast
                    // throws, the line is reported as a duplicate and nothing is stored.
                    pg.location[pg.obj.name] as JsonObject
                } else {
                    pg.location
                }
            } catch (ex: Exception) {
                println("SDP duplicate ${pg.obj.name}")
                return
            }

            // findAll scans the whole content, so every match, not just the first, reaches
            // attachProperties.
            val sequence = Regex(pg.obj.reg!!).findAll(pg.content).asSequence()
            val attachProps = AttachPropertiesWrapper(
                match = sequence,
                location = keyLocation,
                rawName = pg.obj.name,
                fields = pg.obj.fields
            )
            attachProperties(attachProps)
            // attachProperties replaces its location instead of mutating it, so the result has to
            // be read back here.
            keyLocation = attachProps.location

            if (pg.obj.push != null) {
                val curr = pg.location[pg.obj.push] as JsonArray
                pg.location = pg.location.update(pg.obj.push!!, curr.append(keyLocation))
            } else {
                // A multi-field named rule merges into its sub-object. A single-field one has
                // already put name to value into keyLocation, so merging keyLocation into location
                // stores the value under name.
                if (needsBlank && pg.obj.fields.count() > 1) {
                    val newInternal =
                        (pg.location[pg.obj.name] as JsonObject).extend(keyLocation)
                    pg.location = pg.location.update(pg.obj.name!!, newInternal)
                } else {
                    pg.location = pg.location.extend(keyLocation)
                }
            }
        }

        /**
         * Builds the session object, then one object per m= line, and location always holds the
         * one the current line belongs to. Session lines before the first m= build up in location
         * and are copied into session when the first m= appears.
         */
        fun parse(sdp: String): SdpObject {
            var session = buildJsonObject { }
            var medias = buildJsonArray { }
            var location = session
            var mIndex = -1

            // Both LF and CRLF end a line, because at a \r followed by \n the two-character
            // delimiter matches and no \r is left on the line.
            sdp.split("\n", "\r\n").forEach { l ->
                if (l != "") {
                    val type = l.subSequence(0, 1).toString()
                    // Drops the type letter and the "=", so "v=0" gives type "v" and content "0".
                    // A line shorter than two characters makes substring throw.
                    var content = l.substring(2)
                    if (type == "m") {
                        if (mIndex == -1) {
                            session = session.extend(location)
                        }
                        var media = buildJsonObject { }
                        // Each media starts with empty rtp and fmtp arrays, so these keys exist
                        // even when no matching line follows.
                        media = media.update("rtp", buildJsonArray { })
                        media = media.update("fmtp", buildJsonArray { })

                        // mIndex is the new media's position in medias and is used below to store
                        // its later updates.
                        mIndex = medias.count()
                        medias = medias.append(media)
                        location = media
                    }


                    if (responseModel.data[type] != null) {
                        for (j in 0 until responseModel.data[type]!!.count()) {
                            val obj = responseModel.data[type]?.get(j)
                            val reg = obj?.reg
                            // A rule without a regex stores the whole content under its name,
                            // replacing any earlier value.
                            if (reg == null) {
                                val name = obj?.name
                                if (name != null) {
                                    location = location.update(name, content)
                                } else {
                                    println("MEDIASOUP: SDPUtils: Trying to add null key")
                                }
                            } else {
                                // Rules whose regex does not occur in the content are skipped, and
                                // several rules for one type may all apply to the same line.
                                if (reg.toRegex().containsMatchIn(content)) {
                                    val wrapper = ParseRegWrapper(
                                        obj = obj!!,
                                        location = location,
                                        content = content
                                    )
                                    parseReg(wrapper)
                                    location = wrapper.location
                                    content = wrapper.content
                                }
                            }
                        }

                        // Every object that receives a known line gets an invalid array.
                        if (location["invalid"] == null) {
                            location = location.update(
                                "invalid",
                                buildJsonArray { })
                        }
                        buildJsonObject {
                            put("value", content)
                        }
                        // location is an updated copy, so the media entry is rewritten after every
                        // line. Session lines before any m= are not written here.
                        if (mIndex >= 0) {
                            medias = medias.update(mIndex, location)
                        }
                    } else {
                        println("MEDIASOUP: SDPUtils: ERROR unknown grammar type $type")
                    }
                }
            }

            // With no m= line, the session-level fields are still only in location.
            if (mIndex == -1) session = session.extend(location)
            session = session.update("media", medias )
            // Keys in the tree that SdpObject does not declare are ignored when decoding.
            return Json { ignoreUnknownKeys = true }.decodeFromJsonElement<SdpObject>(session)
        }

        /**
         * Splits a parameter string on ";" into key/value pairs, so "minptime=10; useinbandfec=1"
         * gives minptime=10 and useinbandfec=1 as numbers. A part without "=" keeps its untrimmed
         * text as the key with a null value, and a repeated key keeps its last value.
         */
        fun parseParams(str: String): Map<String, JsonPrimitive> {
            val params = mutableMapOf<String, JsonPrimitive>()
            str.split(";").forEach { param ->
                val idx = param.indexOf("=")
                val key: String
                var value: String? = null
                if (idx == -1) {
                    key = param
                } else {
                    key = param.substring(0, idx).trim()
                    value = param.substring(idx + 1, param.length).trim()
                }
                val intValue = toIntIfInt(value)
                if (intValue != null) {
                    params[key] = JsonPrimitive(intValue)
                } else {
                    params[key] = JsonPrimitive(value)
                }
            }

            return params
        }

        fun format(formatString: String, args: String): String {
            // Every %d, %v or %s is replaced with the same args, so format("a=%s %d", "x") gives
            // "a=x x".
            return formatString.replace(Regex("%d|%v|%s"), args)
        }

        /**
         * Renders one SDP line for rule obj from the values in location. For example, type "a"
         * with format "x:{p} {q}", p = 96 and q absent gives "a=x:96 {q}".
         */
        fun makeLine(type: String, obj: SDPObject, location: JsonObject): String {
            // An element's text: a string without its JSON quotes, anything else as JSON.
            fun text(e: JsonElement?) = (e as? JsonPrimitive)?.content ?: e.toString()
            var str = ""
            if (obj.format != null) {

                if (obj.format == "{value}") {
                    str = text(location[obj.name])
                } else {
                    str = obj.format.toString()
                    // Each {fieldName} placeholder is replaced with the element's text (a string
                    // without its JSON quotes); placeholders whose field is absent stay as written.
                    obj.fields.forEach { field ->
                        val e = location[field.name]
                        if (e != null) {
                            str = str.replace("{${field.name}}", text(e))
                        }
                    }
                }
            } else {
                try {
                    // A missing name yields the text "null" rather than failing, because toString
                    // on a null element gives "null". Only Error is caught and rewrapped, so
                    // exceptions pass through.
                    str = text(location[obj.name])
                } catch (e: Error) {
                    throw Error("MEDIASOUP: SDPUtils: Error parsing SDP $e")
                }
            }
            val formatStr = "$type=$str"

            // After the placeholders are filled, any %d, %v or %s still in the line is filled with
            // the value under obj.name.
            return format(formatStr, text(location[obj.name]))
        }

        fun write(sdpObject: SdpObject): String {
            // Serialization is delegated entirely to SdpObject.write.
            return sdpObject.write()
        }
    }
}

/**
 * Shared decoder that skips keys the target class lacks; it reads the grammar.
 */
val json = Json { ignoreUnknownKeys = true }

/**
 * Returns v as an Int when it parses as one, and null for null, non-numeric or out-of-range text.
 * Text that fits a Long but not an Int, such as "3000000000", also prints a message before
 * returning null. The first toInt only tests the text, and the value is parsed again at the end.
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
