/*
 * Defines a logging interface whose three methods each take one message string.
 */
package io.evbenor.media.utils

interface IMediaClientLogger {
    fun traceLog(message: String);
    fun traceWarning(message: String);
    fun traceError(message: String);
}
