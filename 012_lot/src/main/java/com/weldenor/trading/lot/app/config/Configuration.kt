/*
 * Exposes the application's file locations, its bundled version string and user settings as JavaFX
 * properties stored in java.util.prefs Preferences. Each Preference*Property reads its stored
 * value, or its default, once when it is built. From then on a change listener writes every new
 * value back under the same key, so edits survive a restart without an explicit save step. The
 * preferences node and the default properties are both created lazily.
 */
package com.weldenor.trading.lot.app.config

import com.weldenor.trading.common.now
import com.weldenor.trading.common.toInstant
import java.nio.file.Path
import java.util.Properties
import java.util.prefs.Preferences
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import kotlin.time.Instant

object Configuration {
    const val APP_NAME = "LOT"

    /**
     * The absolute node path gains a lowercased child, so settings live under
     * /com/weldenor/trading/lot/lot.
     */
    private val appPreferences: Preferences by lazy {
        Preferences.userRoot().node("/com/weldenor/trading/lot").node(APP_NAME.lowercase())
    }

    private val defaultProperties: Properties by lazy {
        val s = Properties()
        // The classpath resource is read on the first access to version.
        s.load(Configuration::class.java.getResourceAsStream("/com/weldenor/trading/lot/app/config/DefaultConfiguration.properties"))
        s
    }

    val licenseAgreementVersion = 1

    /**
     * If the key is absent, the !! check throws, so a missing version fails loudly rather than
     * yielding null.
     */
    val version: String
        get() = defaultProperties.getProperty("version")!!

    val homeDir: Path
        get() = Path.of(System.getProperty("user.home")).resolve(".laboftrades")

    val backupDir: Path
        get() = homeDir.resolve("backup")

    val cacheDir: Path
        get() = homeDir.resolve("cache")

    val databaseDir: Path
        get() = homeDir.resolve("data")

    val databaseFile: Path
        get() = databaseDir.resolve("lot")

    val logDir: Path
        get() = homeDir.resolve("log")

    /**
     * The getter builds a new millisecond timestamp on every read, so two reads give different
     * file names; read it once and keep the path.
     */
    val twsDebuFile: Path
        get() = logDir.resolve("twsdebug-${now().toEpochMilliseconds()}.log")

    /**
     * With ifexists=true this yields
     * "jdbc:hsqldb:file:<abs>/data/lot;shutdown=true;ifexists=true", and HSQLDB then refuses to
     * create a missing database.
     */
    fun createDatabaseUrl(ifexists: Boolean): String =
        "jdbc:hsqldb:file:${databaseFile.toAbsolutePath()};shutdown=true" + if (ifexists) ";ifexists=true" else ""

    val licenseKeyProperty: SimpleStringProperty = PreferenceStringProperty(appPreferences, "LICENSE_KEY")

    var twsHostProperty: SimpleStringProperty = PreferenceStringProperty(appPreferences, "TWS_HOST", "127.0.0.1")

    var twsPortProperty: SimpleIntegerProperty = PreferenceIntProperty(appPreferences, "TWS_PORT", 7497)

    var twsClientIdProperty: SimpleIntegerProperty = PreferenceIntProperty(appPreferences, "TWS_CLIENT_ID", 0)

    var twsAutoConnectProperty: SimpleBooleanProperty = PreferenceBooleanProperty(appPreferences, "TWS_AUTOSTART", false)

    var flexTokenProperty: SimpleStringProperty = PreferenceStringProperty(appPreferences, "FLEX_TOKEN")

    var flexQueryIdProperty: SimpleStringProperty = PreferenceStringProperty(appPreferences, "FLEX_QUERY_ID")

    var preloaderAutostartProperty: SimpleIntegerProperty = PreferenceIntProperty(appPreferences, "AUTOSTART", 0)

    var sentryEnabledProperty: SimpleBooleanProperty = PreferenceBooleanProperty(appPreferences, "SENTRY_ENABLED", true)

    /**
     * The empty default goes through instantOf as null, meaning the license has not been accepted.
     */
    var licenseAcceptedProperty: SimpleObjectProperty<Instant?> = PreferenceInstantProperty(appPreferences, "LICENSE_ACCEPTED", "")

    /**
     * The value is stored as one semicolon-joined string; the default maps to ["stable",
     * "latest"], and an empty stored string would map to [""].
     */
    val channelsProperty: SimpleObjectProperty<List<String>> = PreferenceMappedStringProperty<List<String>>(appPreferences, "CHANNELS", "stable;latest", { it.split(";") }, { it.joinToString(";") })

    val twsDebugProperty: SimpleBooleanProperty = PreferenceBooleanProperty(appPreferences, "TWS_DEBUG_FILE", false)

    var backupMaxBackupsProperty: SimpleIntegerProperty = PreferenceIntProperty(appPreferences, "BACKUP_MAX_BACKUPS", 50)
}

private class PreferenceStringProperty(
    val preference: Preferences,
    key: String,
    defaultValue: String? = null
) : SimpleStringProperty(preference.get(key, defaultValue)) {
    init {
        // A null new value fails the !! check, so it is never stored.
        addListener { _, _, newValue -> preference.put(key, newValue!!) }
    }
}

private class PreferenceIntProperty(
    val preference: Preferences,
    key: String,
    defaultValue: Int = 0
) : SimpleIntegerProperty(preference.getInt(key, defaultValue)) {
    init {
        // The listener receives a Number, so it is cast back to Int before putInt.
        addListener { _, _, newValue -> preference.putInt(key, newValue as? Int ?: error("Int value expected")) }
    }
}

private class PreferenceBooleanProperty(
    val preference: Preferences,
    key: String,
    defaultValue: Boolean = false
) : SimpleBooleanProperty(preference.getBoolean(key, defaultValue)) {
    init {
        addListener { _, _, newValue -> preference.putBoolean(key, newValue ?: error("Boolean value expected")) }
    }
}

private class PreferenceInstantProperty(
    val preference: Preferences,
    key: String,
    defaultValue: String? = null
) : SimpleObjectProperty<Instant?>(instantOf(preference.get(key, defaultValue))) {
    init {
        // Setting null removes the key, so the next start falls back to the default.
        addListener { _, _, newValue ->
            if (newValue != null) preference.put(key, newValue.toString())
            else preference.remove(key)
        }
    }
}

private class PreferenceMappedStringProperty<T>(
    val preference: Preferences,
    key: String,
    defaultValue: String? = null,
    map: (String) -> T,
    unmap: (T) -> String
) : SimpleObjectProperty<T>(map(preference.get(key, defaultValue))) {
    init {
        // Every change is converted back to text with unmap before it is stored.
        addListener { _, _, newValue -> preference.put(key, unmap(newValue)) }
    }
}

// An empty stored value means no instant has been saved.
private fun instantOf(s: String?): Instant? = if (s.isNullOrEmpty()) null else s.toInstant()
