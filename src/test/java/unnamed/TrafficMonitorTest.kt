/*
 * Tests the VPN service's traffic monitor under Robolectric, with TunnelBackend reading byte
 * counters from a temporary folder that the unnamed.net.root property points to. Each test writes
 * rx and tx counts. It then either starts the service's monitor loop or drives single samples of
 * TrafficMonitorTask by hand. It checks the ACTION_TRAFFIC broadcasts, the saved preferences and
 * the shared TrafficState strings. The top-level helpers poll the main looper until a condition
 * holds and join the service scope's children to prove the loop has stopped. The property is set
 * when the test instance is built, before any service samples, and it is cleared after each test.
 */
package unnamed

import android.content.Context
import android.os.Looper
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** Points the backend at a counters folder of its own, for interface tun0. */
fun countersFolder(): File = Files.createTempDirectory("net").toFile().also { System.setProperty("unnamed.net.root", it.path) }

/**
 * Writes the layout the backend reads, root/tun0/statistics/rx_bytes and tx_bytes; the trailing
 * newline is trimmed off when the backend parses the file.
 */
fun writeCounters(root: File, rx: Long, tx: Long) {
    val folder = File(root, "tun0/statistics").apply { mkdirs() }
    File(folder, "rx_bytes").writeText("$rx\n")
    File(folder, "tx_bytes").writeText("$tx\n")
}

/** Runs the main looper until [condition] holds. */
fun awaitMain(condition: () -> Boolean) {
    // A ten-second deadline, checked after each idle, so a broadcast or log that never comes fails
    // the test instead of hanging it.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Broadcasts and the monitor's main-thread work only show up once queued looper tasks run,
        // so the looper is idled before every check.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Whether the service's monitor loop has ended. */
fun loopEnded(service: VpnTunnelService): Boolean = runBlocking {
    val scopeJob = service.serviceScope.coroutineContext.job
    // If any child is still running after ten seconds, withTimeout throws and fails the test.
    withTimeout(10_000) { scopeJob.children.forEach { it.join() } }
    // Children that have completed drop out of the sequence, so this is true only if nothing was
    // left running.
    scopeJob.children.none()
}

@RunWith(RobolectricTestRunner::class)
class TrafficMonitorTest {
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own folder, and the
     * property is set before any service exists.
     */
    private val root = countersFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The getter filters again on every read, so each poll sees broadcasts sent since the last
     * one.
     */
    private val broadcasts get() = shadowOf(app).broadcastIntents.filter { it.action == VpnTunnelService.ACTION_TRAFFIC }

    @After
    fun clearRoot() {
        System.clearProperty("unnamed.net.root")
        root.deleteRecursively()
    }

    @Test
    fun startedServicePublishesItsTraffic() {
        writeCounters(root, 1_024_000, 2048)
        val controller = Robolectric.buildService(VpnTunnelService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        awaitMain { broadcasts.isNotEmpty() }
        val first = broadcasts[0]
        // 1_024_000 bytes / 1024 = 1000 KB, and 2048 / 1024 = 2 KB upload.
        assertEquals(1000L, first.getLongExtra("totalDownload", -1))
        assertEquals(2L, first.getLongExtra("totalUpload", -1))
        // The first sample has no earlier reading to compare with, so its speed is 0.0.
        assertEquals(0.0, first.getDoubleExtra("downloadSpeed", -1.0), 0.0)
        assertTrue(first.getStringExtra("duration")!!.matches(Regex("00:00:0[0-2]")))
        val preferences = service.getSharedPreferences(VpnTunnelService.PREFERENCES, Context.MODE_PRIVATE)
        // Preferences keep the raw byte count, not the KB figure.
        assertEquals(1_024_000L, preferences.getLong("totalRx", -1))
        assertEquals(service.connectionStartTime, preferences.getLong("connectionStartTime", -1))

        writeCounters(root, 4_096_000, 2048)
        awaitMain { broadcasts.any { it.getLongExtra("totalDownload", -1) == 4000L } }
        // Download grew by 3000 KB between samples; a speed above 1000 means the gap between
        // samples was under three seconds.
        assertTrue(broadcasts.first { it.getLongExtra("totalDownload", -1) == 4000L }.getDoubleExtra("downloadSpeed", 0.0) > 1000.0)
        // tx stayed at 2048, so upload speed is zero.
        assertEquals("0.0 KB/s", TrafficState.uploadSpeed)

        controller.destroy()
        assertTrue(loopEnded(service))
    }

    @Test
    fun speedAndDurationFollowTheSampleTimes() {
        writeCounters(root, 5_000_000, 1_000_000)
        // Created but not started, so no loop runs and the test controls every sample itself.
        val service = Robolectric.buildService(VpnTunnelService::class.java).create().get()
        val preferences = service.getSharedPreferences(VpnTunnelService.PREFERENCES, Context.MODE_PRIVATE)
        service.isVpnActive = true
        val now = 10_000_000L
        // 3_725_000 ms = 3725 s = 1 h 2 min 5 s, hence 01:02:05.
        service.connectionStartTime = now - 3_725_000
        service.lastUpdateTime = now - 1500
        // 3_072_000 bytes below the counter = 3000 KB gained in the 1500 ms since lastUpdateTime,
        // giving 2000.0 KB/s.
        service.lastRxBytes = 5_000_000 - 3_072_000
        service.lastTxBytes = 1_000_000

        // The task resumed with the backend, at the sample time it saved before awaiting it
        fun sample() = runBlocking {
            // UNDISPATCHED runs the body on this thread at once, so the sample is done before
            // launch returns; cancel() then cancels whatever the launched job still has pending.
            launch(start = CoroutineStart.UNDISPATCHED) {
                // The raw continuation becomes the task's completion, and invokeSuspend's result
                // is returned as is.
                suspendCoroutineUninterceptedOrReturn<Any?> {
                    val task = TrafficMonitorTask(service, preferences, it)
                    task.label = 1
                    task.longValue = now
                    task.invokeSuspend(TunnelBackend())
                }
            }.cancel()
        }
        sample()
        assertEquals("2000.0 KB/s", TrafficState.downloadSpeed)
        assertEquals("0.0 KB/s", TrafficState.uploadSpeed)
        assertEquals("01:02:05", TrafficState.connectionDuration)
        assertEquals(now, preferences.getLong("lastUpdateTime", -1))
        // After the sample, the current reading becomes the new baseline.
        assertEquals(5_000_000L, service.lastRxBytes)

        // The first sample has no baseline
        service.lastUpdateTime = 0
        service.lastRxBytes = 0
        sample()
        assertEquals("0.0 KB/s", TrafficState.downloadSpeed)
    }

    @Test
    fun missingCountersAreLoggedAndRetried() {
        writeCounters(root, 1000, 1000)
        val controller = Robolectric.buildService(VpnTunnelService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        awaitMain { broadcasts.isNotEmpty() }
        // With rx_bytes gone, the backend's readText throws on the next sample.
        File(root, "tun0/statistics/rx_bytes").delete()
        awaitMain { ShadowLog.getLogsForTag("NVPN").isNotEmpty() }
        assertTrue(ShadowLog.getLogsForTag("NVPN")[0].msg.startsWith("Traffic monitor error: "))
        // The failed sample leaves the last good baseline in place.
        assertEquals(1000L, service.lastRxBytes)

        writeCounters(root, 9000, 1000)
        // The loop survives the error and picks up the next reading.
        awaitMain { service.lastRxBytes == 9000L }

        // Clearing the flag alone must end the loop, before the service is destroyed.
        service.isVpnActive = false
        assertTrue(loopEnded(service))
        controller.destroy()
    }
}
