/*
 * Holds the application's settings as one immutable ConfigState snapshot in a StateFlow, and
 * writes the latest snapshot back to the user preference node. Defaults come from launch
 * parameters, a bundled properties resource and stored preferences. Callers change settings only
 * through save, which transforms the current snapshot. A coroutine started during object
 * initialization collects the flow on the IO dispatcher and copies most preference-backed fields
 * back to Preferences. Closing cancels that scope, so no further changes are persisted.
 */
package com.weldenor.trading.lot.business.config

import com.weldenor.trading.common.now
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.util.platformKey
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import java.nio.file.Path
import java.util.Locale
import java.util.Properties
import java.util.prefs.Preferences
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone

/**
 * The object is its own CoroutineScope on Dispatchers.IO, so the collector launched in init runs
 * preference writes off the caller's thread.
 */
object PreConfiguration : AppCloseable,
  CoroutineScope by CoroutineScope(Dispatchers.IO) {
  const val APP_NAME = "LOT"
  /**
   * Loaded on first read, which happens the first time a ConfigState is built with its default
   * version.
   */
  private val defaultProperties by lazy {
    Properties().also { props ->
      props.load(
        PreConfiguration::class.java.getResourceAsStream("/com/tns/lot/app/config/DefaultConfiguration.properties")
      )
    }
  }
  /**
   * Resolves to the user node /com/tns/lot, because APP_NAME "LOT" is lowercased to "lot".
   */
  internal val appPreferences: Preferences by lazy {
    Preferences.userRoot().node("/com/tns").node(APP_NAME.lowercase())
  }

  /**
   * Only this object writes the mutable flow; everyone else sees the read-only state view.
   */
  private val mutableState: MutableStateFlow<ConfigState> = MutableStateFlow(ConfigState())
  val state: StateFlow<ConfigState> = mutableState

  /**
   * StateFlow ignores a value equal to the current one, so a transform that changes nothing
   * triggers no write-back.
   */
  fun save(stateChange: (ConfigState) -> ConfigState) {
    mutableState.value = stateChange(mutableState.value)
  }

  /**
   * Defaults are evaluated each time a ConfigState is built without that argument, and later
   * parameters read earlier ones. With appHome /home/u/lot, databaseFile becomes
   * /home/u/lot/data/lot. The debug file name takes its timestamp at construction, and copy keeps
   * it. A stored HSQLDB port of -1 becomes null. An unknown language name also becomes null. The
   * default channels "stable;latest" split into two entries.
   */
  data class ConfigState(
    val version: String = defaultProperties.getProperty("version"),
    val appHome: Path = LaunchParameters.current.appHome,
    val channel: String? = LaunchParameters.current.channel
      ?: appPreferences.get(CHANNEL_SETTINGS_KEY, null),
    val platform: String = LaunchParameters.current.platform ?: platformKey(),
    val configFile: Path? = LaunchParameters.current.configFile,
    val licenseAgreementVersion: Int = 8,
    val backupDir: Path = appHome.resolve("backup"),
    val cacheDir: Path = appHome.resolve("cache"),
    val databaseDir: Path = appHome.resolve("data"),
    val databaseFile: Path = databaseDir.resolve("lot"),
    val logDir: Path = appHome.resolve("log"),
    val twsDebuFile: Path = logDir.resolve("twsdebug-${now().toEpochMilliseconds()}.log"),
    val uiUpdate: Duration = 1.seconds,
    val licenseKey: String? = appPreferences.get(LICENSE_SETTINGS_KEY, null),
    val twsHost: String = appPreferences.get(TWS_HOST_SETTINGS_KEY, "127.0.0.1"),
    val twsPort: Int = appPreferences.getInt(TWS_PORT_SETTINGS_KEY, 7497),
    val twsClientId: Int = appPreferences.getInt(TWS_CLIENT_ID_SETTINGS_KEY, 0),
    val twsAutoConnect: Boolean = appPreferences.getBoolean(TWS_AUTOSTART_SETTINGS_KEY, false),
    val flexToken: String? = appPreferences.get(FLEX_TOKEN_SETTINGS_KEY, null),
    val flexQueryId: String? = appPreferences.get(FLEX_QUERY_ID_SETTINGS_KEY, null),
    val uwApiToken: String? = appPreferences.get(UW_API_TOKEN_SETTINGS_KEY, null),
    val preloaderAutostart: Int = appPreferences.getInt(PRELOADER_AUTOSTART_SETTINGS_KEY, 0),
    val sentryEnabled: Boolean = appPreferences.getBoolean(SENTRY_ENABLED_SETTINGS_KEY, true),
    val licenseAcceptedVersion: Int = appPreferences.getInt(
      LICENSE_ACCEPTED_VERSION_SETTINGS_KEY,
      0
    ),
    val eulaAcceptanceReporting: Boolean = appPreferences.getBoolean(
      EULA_ACCEPTANCE_REPORTING_SETTINGS_KEY,
      true
    ),
    val channels: List<String> = appPreferences.get(CHANNELS_SETTINGS_KEY, "stable;latest")
      .split(";"),
    val twsDebug: Boolean = appPreferences.getBoolean(TWS_DEBUG_SETTINGS_KEY, false),
    val backupMaxBackups: Int? = appPreferences.getInt(BACKUP_MAX_BACKUPS_SETTINGS_KEY, 50),
    val systemCurrency: String = appPreferences.get(SYSTEM_CURRENCY_SETTINGS_KEY, "EUR"),
    val hsqldbPort: Int? = appPreferences.getInt(HSQLDB_PORT_SETTINGS_KEY, -1).takeIf { it != -1 },
    val language: Language? = appPreferences.get(LANGUAGE_SETTINGS_KEY, null)?.let { stored ->
      Language.entries.firstOrNull { it.name == stored }
    },
    val relayUrl: String = appPreferences.get(RELAY_URL_SETTINGS_KEY, ""),
    val mcpAutostart: Boolean = appPreferences.getBoolean(MCP_AUTOSTART_SETTINGS_KEY, false),
    val streamingMode: StreamingMode = StreamingMode.fromPreference(
      appPreferences.get(STREAMING_MODE_SETTINGS_KEY, null)
    ),
    val timezone: TimeZone = appPreferences.get(TIMEZONE_SETTINGS_KEY, TimeZone.currentSystemDefault().id).let {
      // An unparsable stored zone ID becomes null here, and the elvis below falls back to the
      // system default. The collector then stores that valid ID in place of the bad one.
      runCatching { TimeZone.of(it) }.getOrNull()
    } ?: TimeZone.currentSystemDefault()
  ) {
    // Computed on every access from the JVM default locale when no language is stored, and never
    // persisted.
    val effectiveLanguage: Language get() = language ?: Language.fromLocale(Locale.getDefault())
  }

  /**
   * Registration hands this object to AppLifecycle, which is how close can later stop the
   * collector.
   */
  init {
    AppLifecycle.register(this)
    // Persist every state change to the user preferences
    launch {
      // A StateFlow gives a new collector its current value at once, so the initial snapshot is
      // written on startup and stored defaults become explicit keys. Nullable fields remove their
      // key when null, so a cleared value does not reload from the old entry. Some fields are
      // never written here: version, the paths, channel, uiUpdate and licenseAgreementVersion.
      state.collect { config ->
        config.licenseKey?.let { appPreferences.put(LICENSE_SETTINGS_KEY, it) }
          ?: appPreferences.remove(LICENSE_SETTINGS_KEY)
        appPreferences.put(TWS_HOST_SETTINGS_KEY, config.twsHost)
        appPreferences.putInt(TWS_PORT_SETTINGS_KEY, config.twsPort)
        appPreferences.putInt(TWS_CLIENT_ID_SETTINGS_KEY, config.twsClientId)
        appPreferences.putBoolean(TWS_AUTOSTART_SETTINGS_KEY, config.twsAutoConnect)
        config.flexToken?.let { appPreferences.put(FLEX_TOKEN_SETTINGS_KEY, it) }
          ?: appPreferences.remove(FLEX_TOKEN_SETTINGS_KEY)
        config.flexQueryId?.let { appPreferences.put(FLEX_QUERY_ID_SETTINGS_KEY, it) }
          ?: appPreferences.remove(FLEX_QUERY_ID_SETTINGS_KEY)
        config.uwApiToken?.let { appPreferences.put(UW_API_TOKEN_SETTINGS_KEY, it) }
          ?: appPreferences.remove(UW_API_TOKEN_SETTINGS_KEY)
        appPreferences.putInt(PRELOADER_AUTOSTART_SETTINGS_KEY, config.preloaderAutostart)
        appPreferences.putBoolean(SENTRY_ENABLED_SETTINGS_KEY, config.sentryEnabled)
        appPreferences.putInt(
          LICENSE_ACCEPTED_VERSION_SETTINGS_KEY,
          config.licenseAcceptedVersion
        )
        appPreferences.putBoolean(
          EULA_ACCEPTANCE_REPORTING_SETTINGS_KEY,
          config.eulaAcceptanceReporting
        )
        // The join must use the same separator that ConfigState splits on. A channel name
        // containing ";" would come back as two entries.
        appPreferences.put(CHANNELS_SETTINGS_KEY, config.channels.joinToString(";"))
        appPreferences.putBoolean(TWS_DEBUG_SETTINGS_KEY, config.twsDebug)
        config.backupMaxBackups?.let {
          appPreferences.putInt(BACKUP_MAX_BACKUPS_SETTINGS_KEY, it)
        } ?: appPreferences.remove(BACKUP_MAX_BACKUPS_SETTINGS_KEY)
        appPreferences.put(SYSTEM_CURRENCY_SETTINGS_KEY, config.systemCurrency)
        config.hsqldbPort?.let {
          appPreferences.putInt(HSQLDB_PORT_SETTINGS_KEY, it)
        } ?: appPreferences.remove(HSQLDB_PORT_SETTINGS_KEY)
        // Stored by enum name because ConfigState matches the stored string against Language entry
        // names.
        config.language?.let {
          appPreferences.put(LANGUAGE_SETTINGS_KEY, it.name)
        } ?: appPreferences.remove(LANGUAGE_SETTINGS_KEY)
        appPreferences.put(TIMEZONE_SETTINGS_KEY, config.timezone.id)
        appPreferences.put(RELAY_URL_SETTINGS_KEY, config.relayUrl)
        appPreferences.putBoolean(MCP_AUTOSTART_SETTINGS_KEY, config.mcpAutostart)
        appPreferences.put(STREAMING_MODE_SETTINGS_KEY, config.streamingMode.name)
      }
    }
  }

  /**
   * These strings are key names inside appPreferences. Renaming one leaves the old value unread
   * under its former name.
   */
  private const val PRELOADER_AUTOSTART_SETTINGS_KEY = "AUTOSTART"
  private const val STREAMING_MODE_SETTINGS_KEY = "STREAMING_MODE"
  private const val LICENSE_SETTINGS_KEY = "LICENSE_KEY"
  private const val TWS_DEBUG_SETTINGS_KEY = "TWS_DEBUG_FILE"
  private const val TWS_HOST_SETTINGS_KEY = "TWS_HOST"
  private const val TWS_PORT_SETTINGS_KEY = "TWS_PORT"
  private const val TWS_CLIENT_ID_SETTINGS_KEY = "TWS_CLIENT_ID"
  private const val TWS_AUTOSTART_SETTINGS_KEY = "TWS_AUTOSTART"
  private const val FLEX_TOKEN_SETTINGS_KEY = "FLEX_TOKEN"
  private const val FLEX_QUERY_ID_SETTINGS_KEY = "FLEX_QUERY_ID"
  private const val UW_API_TOKEN_SETTINGS_KEY = "UW_API_TOKEN"
  private const val SENTRY_ENABLED_SETTINGS_KEY = "SENTRY_ENABLED"
  private const val LICENSE_ACCEPTED_VERSION_SETTINGS_KEY = "LICENSE_ACCEPTED_VERSION"
  private const val EULA_ACCEPTANCE_REPORTING_SETTINGS_KEY = "EULA_ACCEPTANCE_REPORTING"
  private const val CHANNELS_SETTINGS_KEY = "CHANNELS"
  private const val CHANNEL_SETTINGS_KEY = "CHANNEL"
  private const val BACKUP_MAX_BACKUPS_SETTINGS_KEY = "BACKUP_MAX_BACKUPS"
  private const val SYSTEM_CURRENCY_SETTINGS_KEY = "SYSTEM_CURRENCY"
  private const val HSQLDB_PORT_SETTINGS_KEY = "HSQLDB_PORT"
  private const val LANGUAGE_SETTINGS_KEY = "LANGUAGE"
  private const val TIMEZONE_SETTINGS_KEY = "TIMEZONE"
  private const val RELAY_URL_SETTINGS_KEY = "RELAY_URL"
  private const val MCP_AUTOSTART_SETTINGS_KEY = "MCP_AUTOSTART"

  /**
   * After cancellation, save still updates state, but nothing reaches Preferences any more.
   */
  override fun close() {
    cancel()
  }

  fun createDatabaseUrl(serverMode: Boolean): String {
    val port = state.value.hsqldbPort
    return if (serverMode && port != null) {
      "jdbc:hsqldb:hsql://localhost:$port/lot"
    } else {
      "jdbc:hsqldb:${state.value.databaseFile.toUri()};shutdown=true"
    }
  }
}
