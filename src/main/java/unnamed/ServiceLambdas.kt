package unnamed

import android.content.Intent
import java.io.Serializable

/** Kind 15: hands the traffic map on from the main thread, as a broadcast with the map's entries as extras. */
class ServiceLambdas(
    @JvmField val service: VpnTunnelService?,
    @JvmField val data: Map<String, Any?>?,
    completion: Continuation?,
    @JvmField val kind: Int
) : SingleCallLambda(completion) {
    override fun create(completion: Continuation?, value: Any?): Continuation = ServiceLambdas(service, data, completion, kind)

    override fun call(): Any? {
        val intent = Intent(VpnTunnelService.ACTION_TRAFFIC)
        for ((key, value) in data!!) intent.putExtra(key, value as Serializable?)
        service!!.sendBroadcast(intent)
        return Unit
    }
}
