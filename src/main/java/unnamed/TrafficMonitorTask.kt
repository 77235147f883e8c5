/*
 * Packs four unrelated suspend bodies into one class. kind is fixed at construction and picks the
 * branch in create and invokeSuspend, while first, second and longValue hold that kind's
 * arguments. Kind 0 waits and then finalizes a target. Kind 1 writes one long preference through
 * the settings DataStore. Kind 2 starts a block as a deferred in a holder's scope and waits for it
 * under a timeout. Kind 3 polls tunnel statistics.
 */
package unnamed

import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.Dispatchers

/**
 * Coroutine body shared by several suspend lambdas; [kind] selects which one runs.
 *
 * Kind 3 is the traffic polling loop: while the VPN is active it reads the tunnel
 * statistics every 1000 ms, publishes speeds and duration, and stores the totals.
 */
class TrafficMonitorTask : SuspendLambda, Function2 {
    /**
     * Resume point of the current kind's state machine. Kind 3 uses 1 after awaiting the backend,
     * 2 after the 1000 ms delay, and 3 after the 2000 ms error delay.
     */
    @JvmField
    var label: Int = 0

    /**
     * Any value other than 0, 1 or 2 runs the kind 3 code.
     */
    @JvmField
    val kind: Int

    /**
     * Holds the delay for kind 0, the stored value for kind 1 and the timeout for kind 2. Kind 3
     * keeps the current poll's timestamp here, because locals are lost when the body suspends.
     */
    @JvmField
    var longValue: Long = 0L

    /**
     * Holds the Finalizable target, SettingsRepository, suspend block or SharedPreferences,
     * depending on kind.
     */
    @JvmField
    val second: Any?

    @JvmField
    var first: Any? = null

    /**
     * Used by create for kinds 1 and 2. Kinds 0 and 3 have their own constructors below.
     */
    constructor(first: Any?, second: Any?, longValue: Long, completion: Continuation?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.first = first
        this.second = second
        this.longValue = longValue
    }

    override fun invoke(scope: Any?, completion: Any?): Any? {
        val continuation = completion as Continuation?
        return when (kind) {
            // Every kind runs on a fresh copy made by create, so label starts at 0 on each invocation.
            0 -> (create(continuation, scope) as TrafficMonitorTask).invokeSuspend(Unit)
            1 -> (create(continuation, scope) as TrafficMonitorTask).invokeSuspend(Unit)
            2 -> (create(continuation, scope) as TrafficMonitorTask).invokeSuspend(Unit)
            else -> (create(continuation, scope) as TrafficMonitorTask).invokeSuspend(Unit)
        }
    }

    override fun create(completion: Continuation?, value: Any?): Continuation {
        when (kind) {
            0 -> {
                // For kind 0 the value passed to create is kept in first, and it is used only in the
                // log message.
                val task = TrafficMonitorTask(longValue, second as Finalizable?, completion)
                task.first = value
                return task
            }
            // Kinds 1 and 2 copy all three fields unchanged, while kinds 0 and 3 rebuild from
            // their typed fields.
            1 -> return TrafficMonitorTask(first, second, longValue, completion, 1)
            2 -> return TrafficMonitorTask(first, second, longValue, completion, 2)
            else -> return TrafficMonitorTask(first as VpnTunnelService?, second as SharedPreferences?, completion)
        }
    }

    override fun invokeSuspend(outcome: Any?): Any? {
        var unit: Any? = Unit
        when (kind) {
            0 -> {
                val delayMillis = this.longValue
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultKt.throwOnFailure(outcome)
                } else {
                    ResultKt.throwOnFailure(outcome)
                    Log.d("CXCP", "Finalizing $first in $delayMillis ms")
                    this.label = 1
                    // label is set to 1 before delaying, so a resume skips the log and goes
                    // straight to finalize(0L).
                    if (DelayKt.delay(delayMillis, this) === suspended) {
                        return suspended
                    }
                }
                (second as Finalizable).finalize(0L)
                return unit
            }
            1 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label == 1) {
                        ResultKt.throwOnFailure(outcome)
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultKt.throwOnFailure(outcome)
                    // The preference key is named by first, and the DataStore is looked up from
                    // the repository's context.
                    val key = longPreferencesKey(first as String)
                    val context = (second as SettingsRepository).context
                    val dataStore = SettingsDataStore.getDataStore(context)
                    val update = SetLongPreference(key, this.longValue, null)
                    this.label = 1
                    val edit = EditTransform(update, null, 1)
                    // unit becomes the suspension marker only if updateData suspends. A resume at
                    // label 1 rethrows a failure and returns Unit, not the DataStore's result.
                    if (dataStore.updateData(edit, this) === suspended) {
                        unit = suspended
                    }
                }
                return unit
            }
            2 -> {
                // Starts as the suspension marker, so it is returned unchanged when withTimeout
                // suspends and replaced by the value when withTimeout does not suspend.
                var result: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label == 1) {
                        ResultKt.throwOnFailure(outcome)
                        result = outcome
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultKt.throwOnFailure(outcome)
                    val holder = first as ScopeHolder
                    val block = second as (suspend () -> Any?)?
                    val deferred = BuildersKt.async(holder.scope, holder.context, null, TimeoutLambdas(block, null, 9), 2)
                    val timeoutMillis = this.longValue
                    val awaitBlock = TimeoutLambdas(deferred, null, 10)
                    this.label = 1
                    // If the awaited block takes longer than timeoutMillis, withTimeout throws
                    // TimeoutCancellationException out of this body.
                    val value = TimeoutKt.withTimeout(timeoutMillis, awaitBlock, this)
                    if (value !== result) {
                        result = value
                    }
                }
                return result
            }
            else -> {
                val service = first as VpnTunnelService?
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                // These locals restart on every resume. The label branch below refills now and
                // backend from the field and the outcome.
                var now = 0L
                var backend: Any? = null
                var failure: Throwable? = null
                // 0: report the failure and retry later, 1: await the backend, 2: read and publish the statistics
                var step = 1
                when (this.label) {
                    0 -> {
                        ResultKt.throwOnFailure(outcome)
                        step = 1
                    }
                    1 -> {
                        // now is recovered from longValue, which was stored just before the
                        // backend await.
                        now = this.longValue
                        try {
                            ResultKt.throwOnFailure(outcome)
                            backend = outcome
                            step = 2
                        } catch (e: Throwable) {
                            failure = e
                            // A failed backend await is reported through the error step instead of
                            // ending the loop.
                            step = 0
                        }
                    }
                    2 -> {
                        try {
                            ResultKt.throwOnFailure(outcome)
                            step = 1
                        } catch (e: Throwable) {
                            failure = e
                            step = 0
                        }
                    }
                    3 -> {
                        ResultKt.throwOnFailure(outcome)
                        step = 1
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }

                while (true) {
                    if (step == 0) {
                        // A throwable without a message is logged as null.
                        Log.e("NVPN", "Traffic monitor error: ${failure?.message}")
                        // Label 3 makes a resume go back to step 1 after the pause.
                        this.label = 3
                        if (DelayKt.delay(2000L, this) === suspended) {
                            return suspended
                        }
                        step = 1
                        continue
                    }

                    if (step == 1) {
                        // Checked before every poll, so the loop ends with Unit as soon as the VPN
                        // is no longer active, including right after an error delay.
                        if (!service!!.isVpnActive) {
                            return unit
                        }
                        try {
                            now = System.currentTimeMillis()
                            val deferredBackend = service.backendDeferred
                            // The timestamp and label are saved before awaiting so that a resume
                            // at label 1 continues with the same time.
                            this.longValue = now
                            this.label = 1
                            backend = deferredBackend.await(this)
                            if (backend === suspended) {
                                return suspended
                            }
                            step = 2
                        } catch (e: Throwable) {
                            failure = e
                            step = 0
                        }
                        // When the await finished without suspending, this continue goes straight
                        // to reading statistics.
                        continue
                    }

                    try {
                        val statisticsSource = backend as TunnelBackend
                        val tunnel = service!!.buildTunnel(service.tunnelName, null)
                        val stats = statisticsSource.getStatistics(tunnel)

                        val rxBytes = stats.totalRx()
                        val txBytes = stats.totalTx()

                        val lastUpdateTime = service.lastUpdateTime
                        // Elapsed seconds since the last poll. For example, now 12500 and last
                        // 10000 give 2.5. The first poll, with lastUpdateTime 0, uses 1.0 and
                        // reports both speeds as 0.
                        val timeDelta = if (lastUpdateTime != 0L) {
                            (now - lastUpdateTime) / 1000.0
                        } else {
                            1.0
                        }

                        // Bytes per second from the change in totals. For example, 5,120,000 minus
                        // 2,560,000 over 2.5 s is 1,024,000 B/s, which shows as 1000.0 KB/s.
                        val downloadSpeed = if (lastUpdateTime != 0L) {
                            (rxBytes - service.lastRxBytes) / timeDelta
                        } else {
                            0.0
                        }

                        val uploadSpeed = if (lastUpdateTime != 0L) {
                            (txBytes - service.lastTxBytes) / timeDelta
                        } else {
                            0.0
                        }

                        // Duration since connection start. For example, 3,725,000 ms gives 1 h, 2
                        // min and 5 s and shows as 01:02:05. Hours are not wrapped, so they can
                        // pass 99.
                        val duration = now - service.connectionStartTime
                        val seconds = duration / 1000L % 60L
                        val minutes = duration / 60000L % 60L
                        val hours = duration / 3600000L
                        val durationStr = String.format("%02d:%02d:%02d", hours, minutes, seconds)

                        val uploadKbps = uploadSpeed / 1024.0
                        // String.format uses the default locale, so the decimal separator may not
                        // be a point.
                        TrafficState.uploadSpeed = String.format("%.1f KB/s", uploadKbps)
                        val downloadKbps = downloadSpeed / 1024.0
                        TrafficState.downloadSpeed = String.format("%.1f KB/s", downloadKbps)
                        TrafficState.connectionDuration = durationStr

                        // Totals go out in whole KB by integer division, while speeds stay as
                        // fractional KB/s.
                        val broadcastData = mapOf(
                            Pair("totalDownload", rxBytes / 1024L),
                            Pair("totalUpload", txBytes / 1024L),
                            Pair("downloadSpeed", downloadKbps),
                            Pair("uploadSpeed", uploadKbps),
                            Pair("duration", durationStr)
                        )

                        // The broadcast runs on the main dispatcher in the service's scope and is
                        // not awaited, so the loop goes on without it.
                        BuildersKt.launch(
                            service.serviceScope,
                            Dispatchers.Main,
                            null,
                            ServiceLambdas(service, broadcastData, null, 15),
                            2
                        )

                        // apply returns at once and writes the totals in the background.
                        val editor = (second as SharedPreferences).edit()
                        editor.putLong("totalRx", rxBytes)
                        editor.putLong("totalTx", txBytes)
                        editor.putLong("lastUpdateTime", now)
                        editor.putLong("connectionStartTime", service.connectionStartTime)
                        editor.apply()

                        // These become the baseline for the next poll's speed calculation.
                        service.lastRxBytes = rxBytes
                        service.lastTxBytes = txBytes
                        service.lastUpdateTime = now

                        this.longValue = now
                        // A resume at label 2 goes back to step 1, which checks the VPN state
                        // before polling again.
                        this.label = 2
                        if (DelayKt.delay(1000L, this) === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        // Any throwable while reading, publishing, storing or delaying leads to
                        // the error step, which logs and waits 2000 ms before polling again.
                        failure = e
                        step = 0
                        continue
                    }
                    step = 1
                }
            }
        }
    }

    /**
     * Kind 3 starts with longValue 0, and the first poll sets it.
     */
    constructor(service: VpnTunnelService?, preferences: SharedPreferences?, completion: Continuation?) : super(2, completion) {
        kind = 3
        first = service
        second = preferences
    }

    /**
     * Kind 0: waits delayMillis, then calls finalize(0L) on target.
     */
    constructor(delayMillis: Long, target: Finalizable?, completion: Continuation?) : super(2, completion) {
        // first stays null here until create sets it.
        kind = 0
        longValue = delayMillis
        second = target
    }
}
