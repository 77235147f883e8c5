package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.newCoroutineContext

/** Kind 4: folds a context to whether it holds a copyable thread-context element. */
class CopyableElementCheck(@JvmField val kind: Int) : (Boolean, CoroutineContext.Element) -> Boolean {
    override fun invoke(found: Boolean, element: CoroutineContext.Element) = found || element is CopyableThreadContextElement<*>
}

object ContextMerger {
    /** Adds [added] to [original] as withContext does (isNewCoroutine false): copyable elements are merged for the child. */
    @OptIn(InternalCoroutinesApi::class)
    @JvmStatic
    fun merge(original: CoroutineContext, added: CoroutineContext, isNewCoroutine: Boolean): CoroutineContext =
        original.newCoroutineContext(added)
}

object ThreadContextHelper {
    /** The thread-context elements of [context], which [FlowLauncher.runInContext] installs. */
    @JvmStatic
    fun captureState(context: CoroutineContext): List<ThreadContextElement<Any?>> =
        context.fold(emptyList()) { elements, element ->
            @Suppress("UNCHECKED_CAST")
            if (element is ThreadContextElement<*>) elements + (element as ThreadContextElement<Any?>) else elements
        }
}

object FlowLauncher {
    /**
     * Starts [block] with [value] in [context] without dispatching: the block sees [context], and the thread-context
     * elements in [state] are installed until it returns or first suspends. Its result resumes [continuation].
     */
    @JvmStatic
    fun runInContext(context: CoroutineContext, value: Any?, state: List<ThreadContextElement<Any?>>, block: Function2?, continuation: Continuation?): Any? {
        val saved = state.map { it.updateThreadContext(context) }
        try {
            @Suppress("UNCHECKED_CAST")
            return (block as suspend Any?.() -> Any?).startCoroutineUninterceptedOrReturn(
                value, kotlin.coroutines.Continuation(context) { continuation!!.resumeWith(it) })
        } finally {
            for (i in state.indices.reversed()) state[i].restoreThreadContext(context, saved[i])
        }
    }
}

/** Emits downstream in the caller's context [emitContext]. */
class ContextPreservingCollector(@JvmField val downstream: FlowCollector?, @JvmField val emitContext: CoroutineContext) : FlowCollector {
    private val state = ThreadContextHelper.captureState(emitContext)
    private val emitDownstream: Function2 = { value, continuation -> downstream!!.emit(value, continuation as Continuation?) }

    override fun emit(value: Any?, continuation: Continuation?): Any? =
        FlowLauncher.runInContext(emitContext, value, state, emitDownstream, continuation)
}

/** Sends each value into the producer's channel. */
class ChannelForwarder(@JvmField val channel: ProducerScope<Any?>?) : FlowCollector {
    override fun emit(value: Any?, continuation: Continuation?): Any? = callSuspending(continuation) { channel!!.send(value) }
}

/** Kind 5: collects the operator's flow into the collector that it is invoked with. */
class CollectTask(@JvmField val operator: FlowOperator?, completion: Continuation?, @JvmField val kind: Int) : SingleCallLambda(completion) {
    @JvmField
    var collector: Any? = null

    override fun create(completion: Continuation?, value: Any?): Continuation =
        CollectTask(operator, completion, kind).also { it.collector = value }

    override fun call(): Any? = callSuspending(this) { operator!!.doCollect(collector as FlowCollector?) }
}
