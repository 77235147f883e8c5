package unnamed

import kotlinx.coroutines.CompletableDeferred

/**
 * Stand-in for the outside owner whose calls FetchCoroutine and QueryCoroutine await. Its target, [m], answers
 * at once: [k] the value at an index of [values], [c] the query that its arguments make.
 */
class xx(@JvmField val values: List<Any?>) {
    fun k(index: Int): uq = CompletableDeferred(values[index])

    fun c(tableNames: List<*>?, columnNames: List<*>?, conditions: List<*>?, sortOrder: d11?, result: v2?, timeoutMillis: Long): uq =
        CompletableDeferred(
            "SELECT ${columnNames?.joinToString()} FROM ${tableNames?.joinToString()}" +
                " WHERE ${conditions?.joinToString(" AND ")} ORDER BY $sortOrder AS $result TIMEOUT $timeoutMillis"
        )

    companion object {
        @JvmStatic
        fun m(owner: xx?): xx = owner!!
    }
}
