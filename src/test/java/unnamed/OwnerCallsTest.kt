/*
 * Robolectric tests that drive explicit-continuation lambdas through BuildersKt with mask 3, so
 * each lambda runs in the test's runBlocking scope with the default context and start. They check
 * fetch and query on a QueryOwner, the delayed finalize of TrafficMonitorTask kind 0, and the
 * timeout of kind 2.
 */
package unnamed

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import kotlinx.coroutines.currentCoroutineContext

@RunWith(RobolectricTestRunner::class)
class OwnerCallsTest {
    /**
     * Wraps block in async and awaits it, which returns the block's result or rethrows its
     * failure.
     */
    private fun launched(block: Function2): Any? = runBlocking { BuildersKt.async(this, null, null, block, 3).await() }

    @Test
    fun fetchAwaitsTheValueAtTheIndex() {
        val owner = QueryOwner(listOf("first", "second"))
        assertEquals("first", launched(FetchCoroutine(owner, null, 0)))
        assertEquals("second", launched(FetchCoroutine(owner, null, 1)))
    }

    @Test
    fun queryHandsItsArgumentsOnUnchanged() {
        val owner = QueryOwner(emptyList())
        assertEquals(
            "SELECT id, name FROM users WHERE age > 3 AND active ORDER BY name ASC AS rows TIMEOUT 500",
            launched(QueryCoroutine(owner, null, listOf("users"), listOf("id", "name"), listOf("age > 3", "active"), SortOrder("name", true), ResultKind("rows"), 500L))
        )
        // An empty condition list leaves nothing between WHERE and ORDER BY, hence the double
        // space.
        assertEquals(
            "SELECT x FROM a, b WHERE  ORDER BY id DESC AS count TIMEOUT 0",
            launched(QueryCoroutine(owner, null, listOf("a", "b"), listOf("x"), emptyList<Any>(), SortOrder("id", false), ResultKind("count"), 0L))
        )
    }

    @Test
    fun kindZeroFinalizesAfterTheDelay() = runBlocking {
        val target = Finalizable()
        val job = BuildersKt.launch(this, null, null, TrafficMonitorTask(200L, target, null), 3)
        // Halfway through the 200 ms delay, nothing may be finalized yet.
        delay(100)
        assertNull(target.finalizedWith)
        job.join()
        assertEquals(0L, target.finalizedWith)
        // There must be exactly one log line on tag CXCP, and it reports the delay.
        assertTrue(ShadowLog.getLogsForTag("CXCP").single().msg.endsWith(" in 200 ms"))
    }

    @Test
    fun kindTwoAwaitsTheBlockWithinItsTimeout() = runBlocking {
        val holder = ScopeHolder(this, CoroutineName("holder"))
        val block: suspend () -> Any? = { delay(100); currentCoroutineContext()[CoroutineName]!!.name }
        // The block must see the holder's CoroutineName, so kind 2 has to run it in the holder's
        // context.
        assertEquals("holder", BuildersKt.async(this, null, null, TrafficMonitorTask(holder, block, 1000L, null, 2), 3).await())
    }

    @Test
    fun kindTwoFailsPastItsTimeout() = runBlocking {
        val block: suspend () -> Any? = { delay(1000); "late" }
        // A 50 ms timeout against a 1000 ms block must throw TimeoutCancellationException;
        // reaching the next line fails the test.
        try {
            BuildersKt.async(this, null, null, TrafficMonitorTask(ScopeHolder(this, CoroutineName("holder")), block, 50L, null, 2), 3).await()
            throw AssertionError("no timeout")
        } catch (e: TimeoutCancellationException) {
        }
    }
}
