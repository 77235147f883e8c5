package unnamed

import kotlin.coroutines.CoroutineContext

/** Where TrafficMonitorTask kind 2 runs its block: [b] the scope, [d] the context. */
class z02(@JvmField val b: CoroutineScope?, @JvmField val d: CoroutineContext?)
