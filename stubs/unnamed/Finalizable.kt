package unnamed

/** Stand-in for the outside target that TrafficMonitorTask kind 0 finalizes: [finalize] records its time-out. */
class Finalizable {
    /** The time-out that [finalize] was called with, or null before it was. */
    @Volatile
    var finalizedWith: Long? = null

    fun finalize(timeoutMillis: Long) {
        finalizedWith = timeoutMillis
    }
}
