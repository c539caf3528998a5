/*
 * Turns the current PreConfiguration into an editable settings form and writes the edits back when
 * the user saves. All field values live in one MutableStateFlow as strings and flags, and each
 * property setter replaces it with a copy. License feature flags come in through LicenseManager
 * collectors started at construction. A second flow keeps the last saved values, and dirty
 * compares the two while ignoring the license flags. save parses the text fields, falls back to
 * earlier configuration values where parsing fails, then updates the license key property and the
 * UI locale and resets the snapshot.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.config.Language
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.config.StreamingMode
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone

/**
 * Controller for the Settings screen. Builds an editable [state] from the
 * current [PreConfiguration], lets the user change any field, and exposes
 * [save] to persist the edits.
 *
 * Runs its coroutines on [Dispatchers.Default].
 */
internal class SettingsController(
    parentJob: Job,
) : CoroutineScope {
    /**
     * The SupervisorJob is a child of parentJob, so cancelling parentJob stops every collector
     * launched here, while a failing child leaves its siblings running. This must be declared
     * before state and dirty, because dirty's stateIn goes through coroutineContext.
     */
    private val scope = CoroutineScope(SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging())
    /**
     * launch and stateIn on this class run in the supervisor scope above, not in parentJob itself.
     */
    override val coroutineContext get() = scope.coroutineContext

    /**
     * Read once from PreConfiguration at construction. Later configuration changes reach it only
     * through reloadLicenseKey. It must be set before savedSnapshot, which copies its first value.
     */
    val state = MutableStateFlow(initialState())

    // Snapshot of the saved values, set equal to [state] after save. [dirty]
    // compares against it.
    private val savedSnapshot = MutableStateFlow(state.value)

    // License-driven feature flags are not user edits — they are reset here so
    // they are excluded from the dirty comparison.
    private fun SettingsState.editablePart(): SettingsState =
        copy(
            featureDev = false,
            featureDevChannel = false,
            featureEulaAcceptance = false,
            carbonControllingLicensed = false,
            openingStockLicensed = false,
            streamingLicensed = false,
        )

    // True when any editable field differs from the saved snapshot; becomes
    // false again when an edit is undone back to the saved value.
    val dirty: StateFlow<Boolean> =
        combine(state, savedSnapshot) { s, saved -> s.editablePart() != saved.editablePart() }
            .stateIn(this, SharingStarted.Eagerly, false)

    /**
     * Each license flag has its own coroutine, so one flow that never completes does not block the
     * others.
     */
    init {
        // Mirror the license feature states into [state].
        launch {
            // Here this is the launched coroutine, so the license flow lasts as long as this
            // collector. update does an atomic read-modify-write, so the six collectors on
            // Dispatchers.Default cannot overwrite each other's flags.
            LicenseManager.featureDevState(this).collect { state.update { s -> s.copy(featureDev = it) } }
        }
        launch {
            LicenseManager.featureDevChannelState(this).collect { state.update { s -> s.copy(featureDevChannel = it) } }
        }
        launch {
            LicenseManager.featureEulaAcceptanceState(this).collect { state.update { s -> s.copy(featureEulaAcceptance = it) } }
        }
        launch {
            LicenseManager.carbonControllingLicensedState(this).collect { state.update { s -> s.copy(carbonControllingLicensed = it) } }
        }
        launch {
            LicenseManager.titanOpeningStockLicensedState(this).collect { state.update { s -> s.copy(openingStockLicensed = it) } }
        }
        launch {
            LicenseManager.featureStreamingModeState(this).collect { state.update { s -> s.copy(streamingLicensed = it) } }
        }
    }

    private fun initialState(): SettingsState {
        // Nullable strings become empty and numbers become text. devChannel is true only if
        // channels contains "dev". A null language becomes "AUTO". A backupMaxBackups of null, 0
        // or -3 becomes "0", and a null hsqldbPort becomes "".
        val c = PreConfiguration.state.value
        return SettingsState(
            licenseKey = c.licenseKey.orEmpty(),
            twsHost = c.twsHost,
            twsPort = c.twsPort.toString(),
            twsClientId = c.twsClientId.toString(),
            flexToken = c.flexToken.orEmpty(),
            flexQueryId = c.flexQueryId.orEmpty(),
            uwApiToken = c.uwApiToken.orEmpty(),
            twsAutoConnect = c.twsAutoConnect,
            devChannel = c.channels.contains("dev"),
            twsDebug = c.twsDebug,
            preloaderAutostart = c.preloaderAutostart.toString(),
            sentryEnabled = c.sentryEnabled,
            eulaAcceptanceReporting = c.eulaAcceptanceReporting,
            streamingMode = c.streamingMode.name,
            systemCurrency = c.systemCurrency,
            hsqldbPort = c.hsqldbPort?.toString().orEmpty(),
            backupMaxBackups = (c.backupMaxBackups?.takeIf { it > 0 } ?: 0).toString(),
            language = c.language?.name ?: "AUTO",
            timezone = c.timezone.id,
        )
    }

    /**
     * Writing the key into both flows keeps an outside change to the key from showing as an
     * unsaved edit. Other pending edits stay dirty.
     */
    fun reloadLicenseKey() {
        val key = PreConfiguration.state.value.licenseKey.orEmpty()
        state.update { it.copy(licenseKey = key) }
        savedSnapshot.update { it.copy(licenseKey = key) }
    }

    /**
     * Every assignment emits a new state, and dirty is computed again from it. Text fields are
     * stored unparsed and checked only in save.
     */
    var twsHost: String get() = state.value.twsHost; set(v) = state.update { it.copy(twsHost = v) }

    var twsPort: String get() = state.value.twsPort; set(v) = state.update { it.copy(twsPort = v) }

    var twsClientId: String get() = state.value.twsClientId; set(v) = state.update { it.copy(twsClientId = v) }

    var flexToken: String get() = state.value.flexToken; set(v) = state.update { it.copy(flexToken = v) }

    var flexQueryId: String get() = state.value.flexQueryId; set(v) = state.update { it.copy(flexQueryId = v) }

    var uwApiToken: String get() = state.value.uwApiToken; set(v) = state.update { it.copy(uwApiToken = v) }

    var twsAutoConnect: Boolean get() = state.value.twsAutoConnect; set(v) = state.update { it.copy(twsAutoConnect = v) }

    var devChannel: Boolean get() = state.value.devChannel; set(v) = state.update { it.copy(devChannel = v) }

    var twsDebug: Boolean get() = state.value.twsDebug; set(v) = state.update { it.copy(twsDebug = v) }

    var preloaderAutostart: String get() = state.value.preloaderAutostart; set(v) = state.update { it.copy(preloaderAutostart = v) }

    var sentryEnabled: Boolean get() = state.value.sentryEnabled; set(v) = state.update { it.copy(sentryEnabled = v) }

    var eulaAcceptanceReporting: Boolean get() = state.value.eulaAcceptanceReporting; set(v) = state.update { it.copy(eulaAcceptanceReporting = v) }

    var streamingMode: String get() = state.value.streamingMode; set(v) = state.update { it.copy(streamingMode = v) }

    var systemCurrency: String get() = state.value.systemCurrency; set(v) = state.update { it.copy(systemCurrency = v) }

    var hsqldbPort: String get() = state.value.hsqldbPort; set(v) = state.update { it.copy(hsqldbPort = v) }

    var backupMaxBackups: String get() = state.value.backupMaxBackups; set(v) = state.update { it.copy(backupMaxBackups = v) }

    var language: String get() = state.value.language; set(v) = state.update { it.copy(language = v) }

    var timezone: String get() = state.value.timezone; set(v) = state.update { it.copy(timezone = v) }

    fun save() {
        // The whole form is read once, so every field is saved from the same snapshot.
        val s = state.value
        // Blank strings are stored as null. If twsPort is "74a9", toIntOrNull gives null and the
        // earlier port is kept, and twsClientId and preloaderAutostart work the same way.
        // backupMaxBackups of "0" or "x" becomes null and loads back as "0". An unparsable
        // hsqldbPort becomes null. "AUTO" or any unknown language becomes null. An unknown
        // streamingMode keeps the earlier mode. An invalid timezone id becomes the system default.
        // channels is rebuilt from devChannel alone, so any other channel in the configuration is
        // replaced.
        PreConfiguration.save { c ->
            c.copy(
                licenseKey = s.licenseKey.ifBlank { null },
                twsHost = s.twsHost,
                twsPort = s.twsPort.toIntOrNull() ?: c.twsPort,
                twsClientId = s.twsClientId.toIntOrNull() ?: c.twsClientId,
                twsAutoConnect = s.twsAutoConnect,
                flexToken = s.flexToken.ifBlank { null },
                flexQueryId = s.flexQueryId.ifBlank { null },
                uwApiToken = s.uwApiToken.ifBlank { null },
                preloaderAutostart = s.preloaderAutostart.toIntOrNull() ?: c.preloaderAutostart,
                sentryEnabled = s.sentryEnabled,
                eulaAcceptanceReporting = s.eulaAcceptanceReporting,
                channels = if (s.devChannel) listOf("stable", "latest", "dev") else listOf("stable", "latest"),
                twsDebug = s.twsDebug,
                backupMaxBackups = s.backupMaxBackups.toIntOrNull()?.takeIf { it > 0 },
                systemCurrency = s.systemCurrency,
                hsqldbPort = s.hsqldbPort.toIntOrNull(),
                language = Language.entries.firstOrNull { it.name == s.language },
                streamingMode = StreamingMode.entries.firstOrNull { it.name == s.streamingMode }
                    ?: c.streamingMode,
                timezone = runCatching { TimeZone.of(s.timezone) }
                    .getOrElse { TimeZone.currentSystemDefault() },
            )
        }
        // Publishes the key with the same blank-to-null rule as the saved licenseKey.
        LicenseManager.licenseKeyPropertyState.value = s.licenseKey.ifBlank { null }
        // The locale is taken from the configuration's effectiveLanguage, read after the save
        // call, and not from the raw language string in s.
        I18n.locale = PreConfiguration.state.value.effectiveLanguage.locale
        // Mark the current state as saved so [dirty] turns false until the next edit.
        savedSnapshot.value = state.value
    }
}
