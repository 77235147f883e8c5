/*
 * Robolectric tests for writing long preferences through TrafficMonitorTask kind 1 and for reading
 * the settings file back with FileSource, including missing, closed and corrupt files. All of them
 * use the settings.preferences_pb file that SettingsDataStore also uses.
 */
package unnamed

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val file = File(context.filesDir, "settings.preferences_pb")

    private fun store(key: String, value: Long) = runBlocking {
        val task = TrafficMonitorTask(key, SettingsRepository(context), value, null, 1)
        // Invokes the task directly with this scope and the runBlocking continuation, and returns
        // its value or suspends until it finishes.
        suspendCoroutineUninterceptedOrReturn<Any?> { task.invoke(this, it) }
    }

    private fun read(source: FileSource) = runBlocking {
        suspendCoroutineUninterceptedOrReturn<Any?> { FileSource.read(source, it) } as Preferences
    }

    @Test
    fun kindOneStoresALongPreference() {
        // Kind 1 yields Unit once the value is stored.
        assertEquals(Unit, store("rx", 3L))
        store("tx", 4L)
        // getDataStore caches one store per file, so this reads through the same instance the task
        // wrote to.
        val stored = runBlocking { SettingsDataStore.getDataStore(context).data.first() }
        assertEquals(3L, stored[longPreferencesKey("rx")])
        assertEquals(4L, stored[longPreferencesKey("tx")])
    }

    @Test
    fun fileSourceReadsTheSettingsFile() {
        store("rx", 3L)
        store("tx", 4L)
        val read = read(FileSource(file))
        assertEquals(mapOf(Pair(longPreferencesKey("rx"), 3L), Pair(longPreferencesKey("tx"), 4L)), read.asMap())
    }

    @Test
    fun fileSourceMissingClosedAndCorruptFiles() {
        // A missing file reads as empty preferences rather than failing.
        assertEquals(emptyPreferences(), read(FileSource(file)))

        val closed = FileSource(file)
        // Once the source is closed, a read must fail with the closed-scope IllegalStateException.
        closed.close()
        try {
            read(closed)
            fail()
        } catch (e: IllegalStateException) {
            assertEquals("This scope has already been closed.", e.message)
        }

        // Bytes that are not a preferences proto must raise CorruptionException.
        file.writeText("not preferences")
        try {
            read(FileSource(file))
            fail()
        } catch (e: CorruptionException) {
        }
    }
}
