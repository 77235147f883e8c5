package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Stand-in for the outside owner whose calls FetchCoroutine and QueryCoroutine await. Its target, [targetOf], answers
 * at once: [fetch] the value at an index of [values], [query] the query that its arguments make.
 */
class QueryOwner(@JvmField val values: List<Any?>) {
    fun fetch(index: Int): Deferred<Any?> = CompletableDeferred(values[index])

    fun query(tableNames: List<*>?, columnNames: List<*>?, conditions: List<*>?, sortOrder: SortOrder?, result: ResultKind?, timeoutMillis: Long): Deferred<Any?> =
        CompletableDeferred(
            "SELECT ${columnNames?.joinToString()} FROM ${tableNames?.joinToString()}" +
                " WHERE ${conditions?.joinToString(" AND ")} ORDER BY $sortOrder AS $result TIMEOUT $timeoutMillis"
        )

    companion object {
        @JvmStatic
        fun targetOf(owner: QueryOwner?): QueryOwner = owner!!
    }
}
