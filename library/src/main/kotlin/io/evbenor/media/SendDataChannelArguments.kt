/*
 * Mirrors SctpStreamParameters minus streamId, with no defaults; only ordered is reassignable.
 */
package io.evbenor.media

import io.evbenor.media.utils.Priority

class SendDataChannelArguments(
    var ordered: Boolean?,
    val maxPacketLifeTime: Int?,
    val maxRetransmits: Int?,
    val priority: Priority?,
    val label: String?,
    val protocol: String?
)
