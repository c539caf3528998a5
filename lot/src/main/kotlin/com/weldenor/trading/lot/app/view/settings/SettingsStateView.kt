package com.weldenor.trading.lot.app.view.settings

/*
 * What SettingsView shows of a [SettingsState]: the masked licence key and the visibility of the
 * licence-gated sections. The database, Flex and backup rows belong to the Carbon controlling
 * licence, the Unusual Whales token to Opening Stock, and the developer rows to featureDev.
 */

/** The licence key as shown on screen, see [maskLicenseKey]. */
internal val SettingsState.licenseKeyText: String get() = maskLicenseKey(licenseKey)

/** The database port rows (the embedded database's server port). */
internal val SettingsState.isSqlite: Boolean get() = carbonControllingLicensed

/**
 * Flex rows show only with the Carbon controlling licence, the same flag as the database rows.
 */
internal val SettingsState.flexSectionVisible: Boolean get() = carbonControllingLicensed

/**
 * Backup rows follow the same Carbon controlling licence flag.
 */
internal val SettingsState.backupSectionVisible: Boolean get() = carbonControllingLicensed

/**
 * The Unusual Whales token row needs the Opening Stock licence.
 */
internal val SettingsState.uwSectionVisible: Boolean get() = openingStockLicensed

/**
 * Developer rows show only while featureDev is set.
 */
internal val SettingsState.devMode: Boolean get() = featureDev

/** The [com.weldenor.trading.lot.business.config.StreamingMode] name held in [SettingsState.streamingMode]. */
internal val SettingsState.streamingModeName: String get() = streamingMode

/**
 * The TWS host, port and client id are locked while a session is up or being set up (the same
 * test as [PhaseActiveCollector]).
 */
internal val com.weldenor.trading.common.desk.SessionPhase.locksSettings: Boolean get() = isUp || isBusy
