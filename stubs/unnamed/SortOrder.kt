package unnamed

/** Stand-in for the outside sort order of a query: a column, ascending or not. */
class SortOrder(private val column: String, private val ascending: Boolean) {
    override fun toString() = column + if (ascending) " ASC" else " DESC"
}
