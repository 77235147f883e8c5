package unnamed

import kotlin.coroutines.CoroutineContext

/** Where TrafficMonitorTask kind 2 runs its block: [scope] and [context]. */
class ScopeHolder(@JvmField val scope: CoroutineScope?, @JvmField val context: CoroutineContext?)
