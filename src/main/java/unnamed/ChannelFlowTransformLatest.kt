package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Runs [transformation] on the collector for each value of [upstream]; a new value cancels the transformation
 * still running for the one before.
 */
class ChannelFlowTransformLatest(
    @JvmField val transformation: suspend FlowCollector?.(Any?) -> Unit,
    upstream: Flow<Any?>?,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : FlowOperator(capacity, onBufferOverflow, context, upstream) {

    override suspend fun doCollect(flowCollector: FlowCollector?): Any? = coroutineScope {
        val scoped = ScopedFlow(ObjectRef(), this, this@ChannelFlowTransformLatest, flowCollector)
        upstream.collect { value -> suspendCoroutineUninterceptedOrReturn<Any?> { scoped.emit(value, it) } }
    }
}

/** The block launched for one value: runs the flow's transformation on it. */
class TransformBlock(
    @JvmField val flow: ChannelFlowTransformLatest?,
    @JvmField val collector: FlowCollector?,
    @JvmField val value: Any?,
    completion: Continuation?
) : SingleCallLambda(completion) {
    override fun create(completion: Continuation?, value: Any?): Continuation = TransformBlock(flow, collector, this.value, completion)

    @Suppress("UNCHECKED_CAST")
    override fun call(): Any? = (flow!!.transformation as kotlin.Function3<Any?, Any?, Any?, Any?>).invoke(collector, value, this)
}
