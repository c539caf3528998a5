package com.weldenor.trading.lot.app.view.settings

/**
 * Marker whose class anchors the settings bundle lookups.
 */
internal object SettingsBundle
