package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionBase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.Closeable

/*
 * The names that the explicit-continuation code uses for the Kotlin runtime and kotlinx.coroutines.
 * Each hands on to the real API; a suspend call takes its continuation and returns either its value or
 * COROUTINE_SUSPENDED.
 */

typealias Continuation = kotlin.coroutines.Continuation<Any?>
typealias Function2 = kotlin.Function2<Any?, Any?, Any?>
typealias Job = kotlinx.coroutines.Job
typealias CoroutineScope = kotlinx.coroutines.CoroutineScope
typealias CoroutineStart = kotlinx.coroutines.CoroutineStart
typealias ObjectRef = kotlin.jvm.internal.Ref.ObjectRef<Any?>

/** Runs [block] as a suspend call of the explicit style: its value, or COROUTINE_SUSPENDED and later [continuation] resumed. */
internal fun callSuspending(continuation: Continuation?, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(continuation!!)

@Suppress("UNCHECKED_CAST")
internal fun <T> Function2?.asSuspending() = this as suspend CoroutineScope.() -> T

/** Awaits the deferred value. */
fun Deferred<*>.await(continuation: Continuation?): Any? = callSuspending(continuation) { await() }

/** Waits for the job to complete. */
fun Job.join(frame: Continuation?): Any? = callSuspending(frame) { join() }

object CoroutineSingletons {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

object ResultKt {
    /** Rethrows when the outcome handed to invokeSuspend is a failure. */
    @JvmStatic
    fun throwOnFailure(outcome: Any?) {
        if (outcome is Result<*>) outcome.getOrThrow()
    }
}

object CloseableKt {
    /** Closes; a failure to close is added to [cause] as suppressed. */
    @JvmStatic
    fun closeFinally(closeable: Any?, cause: Throwable?) {
        val target = closeable as Closeable? ?: return
        if (cause == null) {
            target.close()
        } else {
            try {
                target.close()
            } catch (e: Throwable) {
                cause.addSuppressed(e)
            }
        }
    }
}

object DelayKt {
    @JvmStatic
    fun delay(millis: Long, continuation: Continuation?): Any? =
        callSuspending(continuation) { kotlinx.coroutines.delay(millis) }
}

/** async and launch; a null context or start, or its bit in [mask], means the default. */
object BuildersKt {
    @JvmStatic
    fun async(scope: CoroutineScope?, context: CoroutineContext?, start: CoroutineStart?, block: Function2?, mask: Int): Deferred<Any?> =
        scope!!.async(context(context, mask), start(start, mask), block.asSuspending())

    @JvmStatic
    fun launch(scope: CoroutineScope?, context: CoroutineContext?, start: CoroutineStart?, block: Function2?, mask: Int): Job =
        scope!!.launch(context(context, mask), start(start, mask), block.asSuspending())

    private fun context(context: CoroutineContext?, mask: Int) = context.takeIf { mask and 1 == 0 } ?: EmptyCoroutineContext

    private fun start(start: CoroutineStart?, mask: Int) = start.takeIf { mask and 2 == 0 } ?: CoroutineStart.DEFAULT
}

object TimeoutKt {
    /** withTimeout: the block's value, or a TimeoutCancellationException when it takes longer. */
    @JvmStatic
    fun withTimeout(timeoutMillis: Long, block: Function2?, continuation: Continuation?): Any? =
        callSuspending(continuation) { kotlinx.coroutines.withTimeout(timeoutMillis, block.asSuspending()) }
}

class ChildCancelledException(message: String?) : CancellationException(message)

/**
 * A frame of the explicit style: resuming runs [invokeSuspend] with the value, or with the failed Result,
 * and, unless it suspended again, resumes [completion] with what it gave or threw.
 */
abstract class ContinuationImpl(@JvmField val completion: Continuation?) : Continuation {
    override val context: CoroutineContext
        get() = completion!!.context

    abstract fun invokeSuspend(outcome: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            invokeSuspend(if (result.isFailure) result else result.getOrNull())
        } catch (e: Throwable) {
            completion!!.resumeWith(Result.failure(e))
            return
        }
        if (outcome !== CoroutineSingletons.COROUTINE_SUSPENDED) {
            completion!!.resumeWith(Result.success(outcome))
        }
    }
}

/** A suspend lambda: invoked, [create] makes a fresh copy for the completion, and the copy runs from label 0. */
abstract class SuspendLambda(override val arity: Int, completion: Continuation?) : ContinuationImpl(completion), FunctionBase<Any?>, Function2 {
    abstract fun create(completion: Continuation?, value: Any?): Continuation

    override fun invoke(value: Any?, completion: Any?): Any? =
        (create(completion as Continuation?, value) as SuspendLambda).invokeSuspend(Unit)
}

/** A suspend lambda whose body is one suspend [call]: its value, or the value it resumes with, is the result. */
abstract class SingleCallLambda(completion: Continuation?) : SuspendLambda(2, completion) {
    @JvmField
    var label: Int = 0

    abstract fun call(): Any?

    override fun invokeSuspend(outcome: Any?): Any? {
        ResultKt.throwOnFailure(outcome)
        return when (label) {
            0 -> {
                label = 1
                call()
            }
            1 -> outcome
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
