/*
 * Tests ChannelFlowTransformLatest, which runs a transform for each upstream value of flowOf(1, 2,
 * 3) and cancels the previous transform when a newer value comes. A recording collector logs each
 * value, an event string and the continuation's context, and the flow helper's transform logs its
 * own context before emitting ten times its value. Each test collects in a runBlocking named
 * "caller", so the contexts show which side ran where. The tests cover cancellation, each branch
 * of collectWithContext chosen by context and capacity, how a failure propagates, and the toString
 * text.
 */
package unnamed

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class TransformLatestTest {
    private val received = mutableListOf<Any?>()
    private val events = mutableListOf<String>()
    private val collectorContexts = mutableListOf<CoroutineContext>()
    private val transformContexts = mutableListOf<CoroutineContext>()

    private val collector = object : FlowCollector {
        // Returns Unit at once, so emitting never suspends the transform.
        override fun emit(value: Any?, continuation: Continuation?): Any? {
            received += value
            events += "collect $value"
            // The continuation's context is the collecting coroutine's context, which the tests
            // compare with the transform's.
            collectorContexts += continuation!!.context
            return Unit
        }
    }

    /** Emits each value times ten, after [delayMillis]. */
    private fun flow(delayMillis: Long, context: CoroutineContext = EmptyCoroutineContext, capacity: Int = -3) =
        ChannelFlowTransformLatest({ value ->
            transformContexts += coroutineContext
            events += "transform $value"
            // The transform stays cancellable here, between logging and emitting; delay(0) returns
            // without suspending.
            delay(delayMillis)
            // Hands the raw continuation straight to the collector and returns its result.
            suspendCoroutineUninterceptedOrReturn<Any?> { this!!.emit(value as Int * 10, it) }
        }, flowOf(1, 2, 3), context, capacity, BufferOverflow.SUSPEND)

    private fun collect(flow: ChannelFlowTransformLatest) = runBlocking(CoroutineName("caller")) { flow.collectWithContext(collector) }

    @Test
    fun aNewValueCancelsTheTransformOfTheOneBefore() {
        // Each value arrives while the previous transform is still in its 50 ms delay, so only the
        // last one, 3 × 10 = 30, is emitted.
        collect(flow(50))
        assertEquals(listOf(30), received)

        received.clear()
        // With no delay, every transform emits before the next value arrives.
        collect(flow(0))
        assertEquals(listOf(10, 20, 30), received)
    }

    @Test
    fun collectWithContextRunsEachBranch() {
        val direct = listOf("transform 1", "collect 10", "transform 2", "collect 20", "transform 3", "collect 30")

        // -3 in the caller's own context: collected right there
        collect(flow(0))
        assertEquals(direct, events)
        assertEquals("caller", transformContexts.last()[CoroutineName]!!.name)

        // -3 with only the name changed: still undispatched; the transform sees the new name, the collector the caller's
        events.clear()
        collect(flow(0, CoroutineName("operator")))
        assertEquals(direct, events)
        assertEquals("operator", transformContexts.last()[CoroutineName]!!.name)
        assertEquals("caller", collectorContexts.last()[CoroutineName]!!.name)

        // -3 with another dispatcher: through a channel, in that dispatcher
        events.clear()
        collect(flow(0, Dispatchers.Default))
        // On another dispatcher the transforms may run ahead of collection, so only the order of
        // the collected values is fixed.
        assertEquals(listOf("collect 10", "collect 20", "collect 30"), events.filter { it.startsWith("collect") })
        assertEquals(Dispatchers.Default, transformContexts.last()[ContinuationInterceptor])

        // any other capacity: through a channel, all transforms before the first value is collected
        events.clear()
        collect(flow(0, capacity = 10))
        // The buffer of 10 lets all three transforms finish before the collector takes the first
        // value.
        assertEquals(listOf("transform 1", "transform 2", "transform 3", "collect 10", "collect 20", "collect 30"), events)
    }

    @Test
    fun aFailedTransformReachesTheCaller() {
        // A transform that throws at once, before it emits anything.
        val failing = ChannelFlowTransformLatest({ throw IllegalStateException("broken") }, flowOf(1), EmptyCoroutineContext, -3, BufferOverflow.SUSPEND)
        try {
            collect(failing)
            fail()
        } catch (e: IllegalStateException) {
            assertEquals("broken", e.message)
        }
    }

    @Test
    fun toStringNamesTheUpstreamThenTheChannel() {
        val upstream = flowOf(1)
        val text = ChannelFlowTransformLatest({}, upstream, EmptyCoroutineContext, 5, BufferOverflow.DROP_OLDEST).toString()
        // The text is the assertion message, so a failure shows the whole string.
        assertTrue(text, text.startsWith("$upstream -> FlowBase[") && text.contains("capacity=5") && text.contains("DROP_OLDEST"))
    }
}
