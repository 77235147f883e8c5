/*
 * Sets one long preference inside a DataStore edit: create stores the MutablePreferences it is
 * invoked with, and call writes the value under the key.
 */
package unnamed

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/** Sets [key] to [value] in the MutablePreferences that it is invoked with. */
class SetLongPreference(
    @JvmField val key: Preferences.Key<Long>?,
    @JvmField val value: Long,
    completion: Continuation?
) : SingleCallLambda(completion) {
    @JvmField
    var preferences: Any? = null

    /**
     * this.value keeps the long, while the parameter named value is the preferences.
     */
    override fun create(completion: Continuation?, value: Any?): Continuation =
        SetLongPreference(key, this.value, completion).also { it.preferences = value }

    override fun call(): Any? {
        (preferences as MutablePreferences)[key!!] = value
        return Unit
    }
}
