package unnamed

/** Stand-in for the native backend's tunnel: the interface that it names. */
class Tunnel(val name: String)
