/*
 * Serializable record carrying one string chunk with its id, index and total count.
 */
package io.evbenor.media.common

import kotlinx.serialization.Serializable

@Serializable
class DCMessageChunked(
     val id: String,
     val count: Int,
     val chunkIndex: Int,
     val chunk: String
)
