/*
 * Persists startup settings such as license credentials, database connection details, splash
 * duration and an auto-login user in the per-user java.util.prefs store. Each public property
 * delegates to a small class that reads or writes one key of a shared, lazily created node, so
 * every access goes straight to the store.
 */
package com.weldenor.trading.lot.app.config

import java.util.prefs.Preferences
import kotlin.reflect.KProperty

object PreConfiguration {

    /**
     * Created on first property access: the absolute path node is resolved first, then the child
     * named by APP_NAME beneath it.
     */
    private val appPreferences by lazy {
        Preferences.userRoot()
            .node("/com/weldenor/lot")
            .node(APP_NAME)
    }

    var licenseUsername: String? by PreferencesStringDelegate(LICENSE_USERNAME)
    var licensePassword: String? by PreferencesStringDelegate(LICENSE_PASSWORD)
    var databaseUrl: String? by PreferencesStringDelegate(DATABASE_URL)
    var databaseUsername: String? by PreferencesStringDelegate(DATABASE_USERNAME)
    var databasePassword: String? by PreferencesStringDelegate(DATABASE_PASSWORD)
    /**
     * Reads 3 until another value has been stored.
     */
    var splashTimeInSeconds by PreferencesIntDelegate(SPLASH_TIME_IN_SECONDS, defaultValue = 3)
    var autoLoginUser: String? by PreferencesStringDelegate(AUTO_LOGIN_USER)

    private class PreferencesStringDelegate(
        val key: String,
        val defaultValue: String? = null
    ) {
        operator fun getValue(preConfig: PreConfiguration, unused: KProperty<*>): String? {
            return preConfig.appPreferences.get(key, defaultValue)
        }

        // Preferences.put rejects a null value, so null removes the key instead, after which
        // getValue returns defaultValue again.
        operator fun setValue(preConfig: PreConfiguration, unused: KProperty<*>, value: String?) {
            when (value) {
                null -> preConfig.appPreferences.remove(key)
                else -> preConfig.appPreferences.put(key, value)
            }
        }
    }

    private class PreferencesIntDelegate(
        val key: String,
        val defaultValue: Int
    ) {
        /**
         * getInt also falls back to defaultValue when the stored text is not a valid integer.
         */
        operator fun getValue(preConfig: PreConfiguration, unused: KProperty<*>): Int {
            return preConfig.appPreferences.getInt(key, defaultValue)
        }

        operator fun setValue(preConfig: PreConfiguration, unused: KProperty<*>, value: Int) {
            preConfig.appPreferences.putInt(key, value)
        }
    }

    /**
     * Name of the child node; the other constants are the keys inside it.
     */
    private const val APP_NAME = "LabOfTrades"
    private const val LICENSE_USERNAME = "LICENSE_USERNAME"
    private const val LICENSE_PASSWORD = "LICENSE_PASSWORD"
    private const val DATABASE_URL = "DATABASE_URL"
    private const val DATABASE_USERNAME = "DATABASE_USERNAME"
    private const val DATABASE_PASSWORD = "DATABASE_PASSWORD"
    private const val SPLASH_TIME_IN_SECONDS = "SPLASH_TIME_IN_SECONDS"
    private const val AUTO_LOGIN_USER = "AUTO_LOGIN_USER"

}
