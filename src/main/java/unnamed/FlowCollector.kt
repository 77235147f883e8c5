package unnamed

/** Takes the values of a flow: [emit] in the explicit style, its value or COROUTINE_SUSPENDED. */
interface FlowCollector {
    fun emit(value: Any?, continuation: Continuation?): Any?
}

/** A collector that is backed by a channel already, and is handed on without a context wrapper. */
interface ChannelCollector : FlowCollector
