package unnamed

/** Stand-in for the outside result kind of a query, named by [name]. */
class ResultKind(private val name: String) {
    override fun toString() = name
}
