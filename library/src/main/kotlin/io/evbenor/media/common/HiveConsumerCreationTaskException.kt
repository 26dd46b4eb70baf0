/*
 * Exception that carries the options of a failed consumer creation, along with a timed-out flag
 * that can be changed.
 */
package io.evbenor.media.common

class HiveConsumerCreationTaskException(
    val options: MediaConsumerCreationTaskOptions,
    var isTimedOut: Boolean = false,
    val name: String = "Consumer Creation Task Exception",
    override val message: String = "Consumer Creation Failed",
) : Exception(message)
