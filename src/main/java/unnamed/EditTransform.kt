/*
 * Performs a DataStore edit in the explicit continuation style: create turns the incoming
 * preferences into a mutable copy, and invokeSuspend runs the update on that copy and then returns
 * the copy as the new preferences.
 */
package unnamed

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/** Kind 1, the edit transform: runs [update] on a mutable copy of the preferences and returns the copy. */
class EditTransform(@JvmField val update: Function2?, completion: Continuation?, @JvmField val kind: Int) : SuspendLambda(2, completion) {
    @JvmField
    var label: Int = 0

    @JvmField
    var copy: MutablePreferences? = null

    override fun create(completion: Continuation?, value: Any?): Continuation =
        EditTransform(update, completion, kind).also { it.copy = (value as Preferences).toMutablePreferences() }

    override fun invokeSuspend(outcome: Any?): Any? {
        ResultKt.throwOnFailure(outcome)
        when (label) {
            0 -> {
                label = 1
                // Label is set to 1 before the call, so if update suspends, the resume takes the
                // empty branch and still returns the copy.
                if (update!!.invoke(copy, this) === CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED
                }
            }
            1 -> {}
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        return copy
    }
}
