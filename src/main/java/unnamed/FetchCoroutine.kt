/*
 * Runs one fetch for the owner's target as a two-state suspend machine. Label 0 starts the fetch
 * and awaits it. Label 1 rethrows a failure or returns the awaited value. invoke always runs a
 * fresh copy built by create, so each call begins at label 0.
 */
package unnamed

/** Suspend lambda that awaits `QueryOwner.targetOf(owner).fetch(index)`. */
class FetchCoroutine(
    @JvmField val owner: QueryOwner?,
    completion: Continuation?,
    @JvmField val index: Int
) : SuspendLambda(2, completion), Function2 {

    @JvmField
    var label: Int = 0

    override fun invoke(scope: Any?, completion: Any?): Any? {
        return (create(completion as Continuation?, scope) as FetchCoroutine).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation?, value: Any?): Continuation {
        return FetchCoroutine(owner, completion, index)
    }

    override fun invokeSuspend(outcome: Any?): Any? {
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        if (label != 0) {
            if (label == 1) {
                ResultKt.throwOnFailure(outcome)
                return outcome
            }
            error("call to 'resume' before 'invoke' with coroutine")
        }
        ResultKt.throwOnFailure(outcome)
        val pending = QueryOwner.targetOf(owner).fetch(index)
        // Label 1 is stored before awaiting so that a resume returns the awaited value instead of
        // starting a second fetch.
        this.label = 1
        val value = pending.await(this)
        if (value === suspended) {
            return suspended
        }
        return value
    }
}
