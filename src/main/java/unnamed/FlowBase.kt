package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

/** A flow whose values [collectTo] sends into a channel in [context], with the channel's [capacity] and [onBufferOverflow]. */
abstract class FlowBase(
    @JvmField val context: CoroutineContext,
    @JvmField val capacity: Int,
    @JvmField val onBufferOverflow: BufferOverflow
) {
    abstract suspend fun collectTo(scope: ProducerScope<Any?>): Any?

    /**
     * Runs [collectTo] into a kotlinx channel in a child coroutine and hands each element to [flowCollector].
     * The optional channel (-3) is a buffered one here.
     */
    open suspend fun collectWithContext(flowCollector: FlowCollector?): Any? {
        channelFlow<Any?> { collectTo(this) }
            .buffer(if (capacity == -3) Channel.BUFFERED else capacity, onBufferOverflow)
            .flowOn(context)
            .collect { value -> suspendCoroutineUninterceptedOrReturn<Any?> { flowCollector!!.emit(value, it) } }
        return Unit
    }

    override fun toString() = "FlowBase[context=$context, capacity=$capacity, onBufferOverflow=$onBufferOverflow]"
}
