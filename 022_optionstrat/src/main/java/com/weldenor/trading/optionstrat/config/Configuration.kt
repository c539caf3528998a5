/*
 * Keeps application settings in one in-memory Properties table, which is filled from an XML file
 * on first use and written back by save. The file's location is not stored in the table. It lives
 * in the user preferences node TradingJournal and falls back to config.xml in the home directory's
 * .trading/journal folder. Each typed property reads or writes one key of the table, so changes
 * reach disk only after save. Changing configFileName does not reload the table.
 */
package com.weldenor.trading.optionstrat.config

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Path
import java.util.Properties
import java.util.prefs.Preferences

object Configuration {
    private const val KEY_CONFIG_FILE = "CONFIG_FILE"
    
    private const val TWS_HOST = "TWS_HOST"
    private const val TWS_PORT = "TWS_PORT"
    private const val TWS_CLIENT_ID = "TWS_CLIENT_ID"
    private const val FLEX_ARCHIVE_PATH = "FLEX_ARCHIVE_PATH"
    private const val DATABASE_URL = "DATABASE_URL"
    private const val DATABASE_USERNAME = "DATABASE_USERNAME"
    private const val DATABASE_PASSWORD = "DATABASE_PASSWORD"

    private const val OPTIONSTRAT_EMAIL = "OPTIONSTRAT_EMAIL"
    private const val OPTIONSTRAT_PASSWORD = "OPTIONSTRAT_PASSWORD"
    private const val OPTIONSTRAT_COOKIE = "OPTIONSTRAT_COOKIE"

    private val props = Properties()

    /**
     * Runs once, on first access to Configuration, so every getter already sees the file's values.
     */
    init {
        load()
    }
    var configFileName: String
        get() {
            val userPrefs = Preferences.userRoot()
            val tradingJournalPrefs = userPrefs.node("TradingJournal")
            return tradingJournalPrefs.get(KEY_CONFIG_FILE, System.getProperty("user.home") + "/.trading/journal/config.xml")
        }
        set(v) {
            val userPrefs = Preferences.userRoot()
            val tradingJournalPrefs = userPrefs.node("TradingJournal")
            tradingJournalPrefs.put(KEY_CONFIG_FILE, v)
        }

    fun load() {
        val f = File(configFileName)
        // A missing file leaves the table as it is instead of clearing it.
        if (!f.exists())
            return
        props.clear()
        props.loadFromXML(FileInputStream(f))

    }

    @Throws(IOException::class)
    fun save() {
        val f = File(configFileName)
        val d = f.parentFile
        if (!d.exists())
            d.mkdirs()
        props.storeToXML(FileOutputStream(f), null)
        // Writing the getter's value back into the preferences stores the path, including the
        // default when none was stored, so the next run loads the same file.
        configFileName = configFileName
    }

    var twsHost: String
        get() = props.getProperty(TWS_HOST)
        set(v) {props.setProperty(TWS_HOST, v)}

    /**
     * Throws if the key is absent or its value is not a whole number.
     */
    var twsPort: Int
        get() = props.getProperty(TWS_PORT).toInt()
        set(v) {props.setProperty(TWS_PORT, v.toString())}


    var flexArchivePath: Path?
        get() = props.getProperty(FLEX_ARCHIVE_PATH)?.let { Path.of(it) }
        set(v) {props.setProperty(FLEX_ARCHIVE_PATH, v?.toAbsolutePath()?.toString())}

    var twsClientId: Int
        get() = props.getProperty(TWS_CLIENT_ID).toInt()
        set(v) {props.setProperty(TWS_CLIENT_ID, v.toString())}

    var databaseUrl: String
        get() = props.getProperty(DATABASE_URL)
        set(v) {props.setProperty(DATABASE_URL, v)}

    var databaseUsername: String
        get() = props.getProperty(DATABASE_USERNAME)
        set(v) {props.setProperty(DATABASE_USERNAME, v)}

    var databasePassword: String
        get() = props.getProperty(DATABASE_PASSWORD)
        set(v) {props.setProperty(DATABASE_PASSWORD, v)}

    val optionstratEmail: String
        get() = props.getProperty(OPTIONSTRAT_EMAIL)

    val optionstratPassword: String
        get() = props.getProperty(OPTIONSTRAT_PASSWORD)

    var optionstratCookie: String?
        get() = props.getProperty(OPTIONSTRAT_COOKIE)
        set(value) { when {
            // Properties cannot store null, so clearing the cookie removes the key instead.
            value == null -> {
                props.remove(OPTIONSTRAT_COOKIE)
            }
            else -> props.setProperty(OPTIONSTRAT_COOKIE, value)
        } }
}

@Throws(IOException::class)
fun main() {
    Configuration.apply {
        // This is set before save, so the values below are written to this path. The table was
        // already loaded from the previous path when Configuration was first used.
        configFileName = "/home/jdoe/.trading/config.properties"

        databaseUrl = "jdbc:sqlite:/home/jdoe/.trading/journal.db"
        databaseUsername = "journal"
        databasePassword = "<database-password>"
        save()
    }
}
