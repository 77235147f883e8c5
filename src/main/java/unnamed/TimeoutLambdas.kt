/*
 * Wraps one suspend step as a lambda: kind 9 runs a suspend block, and any other kind awaits a
 * Deferred.
 */
package unnamed

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Deferred

/** Kind 9: runs the block [first]; kind 10: awaits the deferred [first]. */
class TimeoutLambdas(@JvmField val first: Any?, completion: Continuation?, @JvmField val kind: Int) : SingleCallLambda(completion) {
    override fun create(completion: Continuation?, value: Any?): Continuation = TimeoutLambdas(first, completion, kind)

    @Suppress("UNCHECKED_CAST")
    override fun call(): Any? = when (kind) {
        // The block starts without dispatch and takes this lambda as its continuation, so the
        // block's result finishes the lambda.
        9 -> (first as suspend () -> Any?).startCoroutineUninterceptedOrReturn(this)
        else -> (first as Deferred<*>).await(this)
    }
}
