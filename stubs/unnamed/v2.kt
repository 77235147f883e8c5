package unnamed

/** Stand-in for the outside result kind of a query, named by [name]. */
class v2(private val name: String) {
    override fun toString() = name
}
