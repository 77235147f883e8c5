package unnamed

import java.io.File

/**
 * Stand-in for the native tunnel backend, which can't run here. [getStatistics] reads the tunnel's interface
 * counters, NAME/statistics/rx_bytes and tx_bytes under /sys/class/net, or under the folder that the system property
 * unnamed.net.root names.
 */
class TunnelBackend {
    fun getStatistics(tunnel: Tunnel): Statistics {
        val folder = File(System.getProperty("unnamed.net.root", "/sys/class/net"), tunnel.name + "/statistics")
        return Statistics(File(folder, "rx_bytes").readText().trim().toLong(), File(folder, "tx_bytes").readText().trim().toLong())
    }

    /** One reading: the received and the sent byte count. */
    class Statistics(private val received: Long, private val sent: Long) {
        fun totalRx(): Long = received

        fun totalTx(): Long = sent
    }
}
