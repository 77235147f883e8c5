package unnamed

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** The block that TrafficMonitorTask kind 2 runs. */
typealias le0 = suspend () -> Any?

/** Kind 9: runs the block [first]; kind 10: awaits the deferred [first]. */
class k2(@JvmField val first: Any?, completion: Continuation?, @JvmField val kind: Int) : SingleCallLambda(completion) {
    override fun l(completion: Continuation?, value: Any?): Continuation = k2(first, completion, kind)

    @Suppress("UNCHECKED_CAST")
    override fun call(): Any? = when (kind) {
        9 -> (first as le0).startCoroutineUninterceptedOrReturn(this)
        else -> (first as uq).l(this)
    }
}
