package unnamed

/** The latest speeds and connection time that the traffic monitor published. */
object TrafficState {
    @Volatile
    var uploadSpeed: String = ""

    @Volatile
    var downloadSpeed: String = ""

    @Volatile
    var connectionDuration: String = ""
}
