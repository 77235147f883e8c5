package unnamed

/** Frame of [ScopedFlow.emit]: its label, result and the value. Resuming sets the sign bit and emits again. */
class ScopedFlowFrame(@JvmField val flow: ScopedFlow?, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField
    var value: Any? = null

    @JvmField
    var result: Any? = null

    @JvmField
    var label: Int = 0

    override fun invokeSuspend(outcome: Any?): Any? {
        result = outcome
        label = label or Int.MIN_VALUE
        return flow!!.emit(null, this)
    }
}

/** Frame of [FileSource.read]: its label, result and the saved first and second. Resuming sets the sign bit and reads again. */
class FileReadFrame(@JvmField val source: FileSource?, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var result: Any? = null

    @JvmField
    var label: Int = 0

    override fun invokeSuspend(outcome: Any?): Any? {
        result = outcome
        label = label or Int.MIN_VALUE
        return FileSource.read(source, this)
    }
}
