package unnamed

/** Frame of [ScopedFlow.emit]: label g0, result e0, the value d0. Resuming sets the sign bit and emits again. */
class sn(@JvmField val flow: ScopedFlow?, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField
    var d0: Any? = null

    @JvmField
    var e0: Any? = null

    @JvmField
    var g0: Int = 0

    override fun invokeSuspend(outcome: Any?): Any? {
        e0 = outcome
        g0 = g0 or Int.MIN_VALUE
        return flow!!.emit(null, this)
    }
}

/** Frame of [FileSource.read]: label h0, result f0, saved d0 and e0. Resuming sets the sign bit and reads again. */
class t80(@JvmField val source: FileSource?, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField
    var d0: Any? = null

    @JvmField
    var e0: Any? = null

    @JvmField
    var f0: Any? = null

    @JvmField
    var h0: Int = 0

    override fun invokeSuspend(outcome: Any?): Any? {
        f0 = outcome
        h0 = h0 or Int.MIN_VALUE
        return FileSource.read(source, this)
    }
}
