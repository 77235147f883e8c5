/*
 * Performs one query for the owner's target as a two-state suspend lambda. Label 0 obtains the
 * target, starts the query with the captured table, column, condition, sort, result-kind and
 * timeout arguments, and awaits it. Label 1 rethrows a failure or returns the awaited value.
 * create copies every captured argument into a new instance, so invoke always runs from label 0.
 */
package unnamed

/** Suspend lambda that awaits `QueryOwner.targetOf(owner).query(...)` with the captured arguments. */
class QueryCoroutine(
    @JvmField val owner: QueryOwner?,
    completion: Continuation?,
    @JvmField val tableNames: List<*>?,
    @JvmField val columnNames: List<*>?,
    @JvmField val conditions: List<*>?,
    @JvmField val sortOrder: SortOrder?,
    @JvmField val result: ResultKind?,
    @JvmField val timeoutMillis: Long
) : SuspendLambda(2, completion), Function2 {

    @JvmField
    var label: Int = 0

    override fun invoke(scope: Any?, completion: Any?): Any? {
        return (create(completion as Continuation?, scope) as QueryCoroutine).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation?, value: Any?): Continuation {
        return QueryCoroutine(owner, completion, tableNames, columnNames, conditions, sortOrder, result, timeoutMillis)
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
        val target = QueryOwner.targetOf(owner)
        val pending = target.query(tableNames, columnNames, conditions, sortOrder, result, timeoutMillis)
        // Label 1 is stored before awaiting so a resume returns the value instead of issuing the
        // query again.
        this.label = 1
        val value = pending.await(this)
        if (value === suspended) {
            return suspended
        }
        return value
    }
}
