package unnamed

import android.content.Context

/** The app's settings, kept in the settings DataStore of [context]. */
class SettingsRepository(@JvmField val context: Context)
