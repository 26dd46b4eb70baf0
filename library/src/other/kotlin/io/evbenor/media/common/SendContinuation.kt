/*
 * Carries send across a suspension: holds four saved-value slots and the resumed result, then
 * re-enters send with null and itself.
 */
package io.evbenor.media.common

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SendContinuation(private val mediaUnifiedPlan: MediaUnifiedPlan, completion: Continuation<Any?>?) : ContinuationImpl(completion) {

    var savedValue0: Any? = null
    var savedValue1: Any? = null
    var savedValue2: Any? = null
    var savedValue3: Any? = null

    var lastResult: Any? = null

    // read and updated by the send state machine
    internal var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        lastResult = result
        // Sets the sign bit of label while keeping its lower bits.
        label = label or Integer.MIN_VALUE

        return mediaUnifiedPlan.send(null, this)
    }
}
