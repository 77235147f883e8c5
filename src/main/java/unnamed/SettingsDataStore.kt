package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesSerializer
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import kotlinx.coroutines.runBlocking
import okio.buffer
import okio.source
import java.io.File
import java.io.InputStream

/** The settings DataStore. */
typealias zw0 = DataStore<Preferences>

/** What a read scope such as [FileSource] closes as. */
typealias op = androidx.datastore.core.Closeable

object SettingsDataStore {
    private val stores = HashMap<File, zw0>()

    /** One preferences DataStore per file: settings.preferences_pb in the context's files folder. */
    @JvmStatic
    fun getDataStore(context: Context): zw0 {
        val file = File(context.filesDir, "settings.preferences_pb")
        return synchronized(stores) { stores.getOrPut(file) { PreferenceDataStoreFactory.create { file } } }
    }
}

/** updateData: the preferences that [transform] makes from the current ones. */
@Suppress("UNCHECKED_CAST")
fun zw0.B(transform: Function2?, continuation: Continuation?): Any? =
    callSuspending(continuation) { updateData(transform as suspend (Preferences) -> Preferences) }

/** The key of the long preference [name]. */
fun ac1(name: String?): Preferences.Key<Long> = longPreferencesKey(name!!)

/** The empty preferences, frozen or not. */
fun c61(startFrozen: Boolean): Preferences = if (startFrozen) emptyPreferences() else mutablePreferencesOf()

/** The DataStore's own serializer. */
object s9 {
    /** The preferences in [stream], in the DataStore's file format; a stream that can't be parsed throws. */
    @JvmStatic
    fun A(stream: InputStream): Any? = runBlocking { PreferencesSerializer.readFrom(stream.source().buffer()) }
}
