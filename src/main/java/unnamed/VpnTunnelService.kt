/*
 * Runs the VPN service: starting it marks it active, records the start time and launches the
 * traffic monitor on an IO scope. Destroying it clears the flag and cancels that scope, which
 * cancels the monitor's job launched in it.
 */
package unnamed

import android.content.Intent
import android.net.VpnService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

/** The VPN service: while it is active, TrafficMonitorTask kind 3 polls its tunnel's statistics. */
class VpnTunnelService : VpnService() {
    @Volatile
    @JvmField
    var isVpnActive: Boolean = false

    @JvmField
    val backendDeferred: Deferred<TunnelBackend> = CompletableDeferred(TunnelBackend())

    @JvmField
    var tunnelName: String = "tun0"

    @JvmField
    var lastUpdateTime: Long = 0L

    @JvmField
    var lastRxBytes: Long = 0L

    @JvmField
    var lastTxBytes: Long = 0L

    @JvmField
    var connectionStartTime: Long = 0L

    @JvmField
    val serviceScope: CoroutineScope = kotlinx.coroutines.CoroutineScope(Dispatchers.IO)

    fun buildTunnel(name: String, listener: Any?): Tunnel = Tunnel(name)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isVpnActive = true
        connectionStartTime = System.currentTimeMillis()
        val preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
        // Mask 3 sets both default bits, so the null context and start become an empty context and
        // CoroutineStart.DEFAULT.
        BuildersKt.launch(serviceScope, null, null, TrafficMonitorTask(this, preferences, null), 3)
        // START_STICKY asks Android to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        isVpnActive = false
        serviceScope.cancel()
        super.onDestroy()
    }

    companion object {
        const val PREFERENCES = "traffic"

        /** The broadcast that carries each traffic update. */
        const val ACTION_TRAFFIC = "unnamed.action.TRAFFIC"
    }
}
