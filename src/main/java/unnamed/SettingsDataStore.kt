package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

object SettingsDataStore {
    private val stores = HashMap<File, DataStore<Preferences>>()

    /** One preferences DataStore per file: settings.preferences_pb in the context's files folder. */
    @JvmStatic
    fun getDataStore(context: Context): DataStore<Preferences> {
        val file = File(context.filesDir, "settings.preferences_pb")
        return synchronized(stores) { stores.getOrPut(file) { PreferenceDataStoreFactory.create { file } } }
    }
}

/** updateData: the preferences that [transform] makes from the current ones. */
@Suppress("UNCHECKED_CAST")
fun DataStore<Preferences>.updateData(transform: Function2?, continuation: Continuation?): Any? =
    callSuspending(continuation) { updateData(transform as suspend (Preferences) -> Preferences) }

