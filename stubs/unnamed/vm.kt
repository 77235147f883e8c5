package unnamed

/** Stand-in for the outside target that TrafficMonitorTask kind 0 finalizes: [n] records its time-out. */
class vm {
    /** The time-out that [n] was called with, or null before it was. */
    @Volatile
    var finalizedWith: Long? = null

    fun n(timeout: Long) {
        finalizedWith = timeout
    }
}
