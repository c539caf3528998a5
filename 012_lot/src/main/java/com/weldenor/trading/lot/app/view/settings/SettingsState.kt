package com.weldenor.trading.lot.app.view.settings

/**
 * Local working-copy of every editable setting on the screen.
 *
 * Feature flags and license states default to "off".
 */
data class SettingsState(
    // License, TWS and data-source credentials
    val licenseKey: String = "",
    val twsHost: String = "",
    val twsPort: String = "",
    val twsClientId: String = "",
    val flexToken: String = "",
    val flexQueryId: String = "",
    val uwApiToken: String = "",
    val twsAutoConnect: Boolean = false,
    val devChannel: Boolean = false,
    val twsDebug: Boolean = false,
    val preloaderAutostart: String = "0",
    // Sentry + EULA
    val sentryEnabled: Boolean = true,
    val eulaAcceptanceReporting: Boolean = true,
    // Streaming
    val streamingMode: String = "OFF",
    val systemCurrency: String = "EUR",
    // System
    val hsqldbPort: String = "",
    val backupMaxBackups: String = "0",
    // i18n
    val language: String = "AUTO",
    val timezone: String = "",
    // Feature flags and license states
    val featureDev: Boolean = false,
    val featureDevChannel: Boolean = false,
    val featureEulaAcceptance: Boolean = false,
    val carbonControllingLicensed: Boolean = false,
    val openingStockLicensed: Boolean = false,
    val streamingLicensed: Boolean = false,
)
