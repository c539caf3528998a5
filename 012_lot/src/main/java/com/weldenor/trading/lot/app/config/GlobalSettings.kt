/*
 * Exposes user settings as JavaFX properties that store themselves in a java.util.prefs node. Each
 * property class reads its stored value, or a default, once at construction. It then writes each
 * later change back through a change listener, so callers only need to set the property. Instant
 * and list settings are converted to and from strings along the way, and changes to the license
 * key are also pushed to LicenseManager.
 */
package com.weldenor.trading.lot.app.config

import com.weldenor.trading.common.toInstant
import com.weldenor.trading.lot.app.license.LicenseManager
import java.util.prefs.Preferences
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import kotlin.time.Instant

object GlobalSettings {
    const val APP_NAME = "LOT"
    private const val PRELOADER_CHANNEL_KEY = "CHANNEL"
    private const val PRELOADER_AUTOSTART_KEY = "AUTOSTART"
    /**
     * This is the same string as CHANNELS_KEY, so both refer to one entry in the preferences node.
     */
    private const val PRELOADER_CHANNELS_KEY = "CHANNELS"

    private const val LICENSE_SETTINGS_KEY = "LICENSE_KEY"
    private const val TWS_DEBUG = "TWS_DEBUG_FILE"
    private const val TWS_HOST_SETTINGS_KEY = "TWS_HOST"
    private const val TWS_PORT_SETTINGS_KEY = "TWS_PORT"
    private const val TWS_CLIENT_ID_SETTINGS_KEY = "TWS_CLIENT_ID"
    private const val TWS_AUTOSTART = "TWS_AUTOSTART"
    private const val SENTRY_ENABLED_KEY = "SENTRY_ENABLED"
    private const val LICENSE_ACCEPTED_KEY = "LICENSE_ACCEPTED"
    private const val CHANNELS_KEY = "CHANNELS"

    /**
     * Resolved on first use, which happens while the first property field below is initialized;
     * the result is the child node named after APP_NAME in lower case, under the absolute path.
     */
    private val appPreferences by lazy {
        Preferences
            .userRoot().node("/com/weldenor/trading/lot")
            .node(APP_NAME.lowercase())
    }

    private class PreferenceStringProperty(val preference: Preferences, key: String, defaultValue: String? = null) : SimpleStringProperty(preference.get(key, defaultValue)) {
        init {
            addListener { _, _, newValue ->
                preference.put(key, newValue)
            }
        }
    }

    /**
     * The listener receives a Number, and the check throws IllegalStateException for any other
     * subtype before anything is stored; getInt falls back to the default when the key is absent
     * or not parseable as an int.
     */
    private class PreferenceIntProperty(val preference: Preferences, key: String, defaultValue: Int = 0) : SimpleIntegerProperty(preference.getInt(key, defaultValue)) {
        init {
            addListener { _, _, newValue ->
                check (newValue is Int) { "Int value expected" }
                preference.putInt(key, newValue)
            }
        }
    }

    private class PreferenceBooleanProperty(val preference: Preferences, key: String, defaultValue: Boolean = false) : SimpleBooleanProperty(preference.getBoolean(key, defaultValue)) {
        init {
            addListener { _, _, newValue ->
                checkNotNull(newValue) { "Boolean value expected" }
                preference.putBoolean(key, newValue)
            }
        }
    }

    /**
     * A null value removes the key instead of storing it, so clearing the property brings back the
     * default on the next start.
     */
    private class PreferenceInstantProperty(val preference: Preferences, key: String, defaultValue: String? = null) : SimpleObjectProperty<Instant>(initialInstant(preference.get(key, defaultValue))) {
        init {
            addListener { _, _, newValue ->
                newValue
                    ?.let { preference.put(key, newValue.toString()) }
                    ?: preference.remove(key)
            }
        }

        companion object {
            private fun initialInstant(s: String?): Instant? {
                // Both null and empty input give null; for example, the "" default of
                // licenseAcceptedProperty yields no instant until one is set.
                return s?.let { it.takeIf { it.isNotEmpty() } }?.toInstant()
            }
        }
    }

    /**
     * map runs once on the stored string to build the initial value, and unmap runs on each
     * change; with the channels default, "stable;latest" becomes [stable, latest], and a later
     * list [stable] is stored as "stable".
     */
    private class PreferenceMappedStringProperty<T>(val preference: Preferences, key: String, defaultValue: String? = null, map: (String) -> T, unmap: (T) -> String) : SimpleObjectProperty<T>(map(preference.get(key, defaultValue))) {
        init {
            addListener { _, _, newValue ->
                preference.put(key, unmap(newValue))
            }
        }
    }

    val licenseKeyProperty: SimpleStringProperty = PreferenceStringProperty(appPreferences, LICENSE_SETTINGS_KEY)
    var twsHostProperty: SimpleStringProperty = PreferenceStringProperty(appPreferences, TWS_HOST_SETTINGS_KEY, "127.0.0.1")
    var twsPortProperty: SimpleIntegerProperty = PreferenceIntProperty(appPreferences, TWS_PORT_SETTINGS_KEY, 7497)
    var twsClientIdProperty: SimpleIntegerProperty = PreferenceIntProperty(appPreferences, TWS_CLIENT_ID_SETTINGS_KEY)
    var twsAutoConnectProperty: SimpleBooleanProperty = PreferenceBooleanProperty(appPreferences, TWS_AUTOSTART)
    var preloaderAutostartProperty: SimpleIntegerProperty = PreferenceIntProperty(appPreferences, PRELOADER_AUTOSTART_KEY, 0)
    var sentryEnabledProperty: SimpleBooleanProperty = PreferenceBooleanProperty(appPreferences, SENTRY_ENABLED_KEY, true)
    var licenseAcceptedProperty: SimpleObjectProperty<Instant> = PreferenceInstantProperty(appPreferences, LICENSE_ACCEPTED_KEY, "")

    // Stored as a ';'-separated string
    val channelsProperty: SimpleObjectProperty<List<String>> =
        PreferenceMappedStringProperty(
            appPreferences,
            CHANNELS_KEY,
            "stable;latest",
            { it.split(";") },
            { it.joinToString(";") }
        )

    val twsDebugProperty: SimpleBooleanProperty =
        PreferenceBooleanProperty(appPreferences, TWS_DEBUG, false)

    init {
        // Runs after every field above is initialized and only forwards later changes, so the key
        // read at startup is not pushed to LicenseManager here.
        licenseKeyProperty.addListener { _, _, newValue ->
            LicenseManager.licenseKeyPropertyState.value = newValue
        }
    }

}
