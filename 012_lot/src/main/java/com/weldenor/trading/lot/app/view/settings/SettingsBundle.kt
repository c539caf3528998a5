package com.weldenor.trading.lot.app.view.settings

/**
 * Private, so it is only visible within this file.
 */
private object SettingsBundle
