package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The program's start in its host: starts VpnTunnelService in Robolectric as Android does, with interface counters
 * in a folder that grow each second, prints each delivered traffic map and TrafficState, then destroys the service.
 * Run it with: mvn -q test -Dtest=ServiceHost
 */
@RunWith(RobolectricTestRunner::class)
class ServiceHost {
    @Test
    fun run() {
        val root = countersFolder()
        RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                println("delivered " + intent.extras!!.keySet().sorted().associateWith { intent.extras!!.get(it) })
                println("TrafficState up ${TrafficState.uploadSpeed}, down ${TrafficState.downloadSpeed}, ${TrafficState.connectionDuration}")
            }
        }, IntentFilter(VpnTunnelService.ACTION_TRAFFIC), Context.RECEIVER_NOT_EXPORTED)

        writeCounters(root, 0, 0)
        val controller = Robolectric.buildService(VpnTunnelService::class.java).create().startCommand(0, 1)
        for (second in 1..4) {
            val end = System.currentTimeMillis() + 1000
            awaitMain { System.currentTimeMillis() >= end }
            writeCounters(root, second * 2_048_000L, second * 512_000L)
        }
        controller.destroy()
        println("service destroyed; monitor loop ended: ${loopEnded(controller.get())}")
        root.deleteRecursively()
    }
}
