/*
 * Mutable pair of an optional name and an optional untyped data map.
 */
package io.evbenor.media

class EmitData(
    var name: String? = null,
    var data: Map<Any, Any>? = null
)
