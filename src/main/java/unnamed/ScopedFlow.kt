/*
 * Restarts work for each emitted value. previousJob is shared across emits: each emit cancels and
 * awaits the job the prior emit stored, then replaces it with a job launched for the new value.
 * Suspension happens only while joining, and the frame keeps the value so it survives that wait.
 */
package unnamed

/**
 * Collector that cancels and joins the job started for the previous value,
 * then launches a new undispatched job for the current one.
 */
class ScopedFlow(
    @JvmField val previousJob: ObjectRef?,
    @JvmField val scope: CoroutineScope?,
    @JvmField val flow: ChannelFlowTransformLatest?,
    @JvmField val collector: FlowCollector?
) : FlowCollector {

    override fun emit(value: Any?, continuation: Continuation?): Any? {
        var item = value
        val frame: ScopedFlowFrame
        if (continuation is ScopedFlowFrame && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label = continuation.label - Int.MIN_VALUE
            frame = continuation
        } else {
            frame = ScopedFlowFrame(this, continuation)
        }
        val result = frame.result
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        if (frame.label != 0) {
            if (frame.label != 1) {
                error("call to 'resume' before 'invoke' with coroutine")
            }
            item = frame.value
            ResultKt.throwOnFailure(result)
        } else {
            ResultKt.throwOnFailure(result)
            // The first emit finds no job and launches straight away without cancelling anything.
            val job = previousJob!!.element as Job?
            if (job != null) {
                job.cancel(ChildCancelledException("Child of the scoped flow was cancelled"))
                frame.value = item
                frame.label = 1
                if (job.join(frame) === suspended) {
                    return suspended
                }
            }
        }
        val block = TransformBlock(flow, collector, item, null)
        // UNDISPATCHED runs the block in the caller's thread until its first suspension. The job
        // is stored so that the next emit cancels it.
        previousJob!!.element = BuildersKt.launch(scope, null, CoroutineStart.UNDISPATCHED, block, 1)
        return Unit
    }
}
