package com.weldenor.trading.lot.app.view.settings

/** Language setting value meaning automatic selection. */
private const val LANGUAGE_AUTO = "AUTO"

/**
 * Dash when the key is blank, eight bullets when it has four characters or fewer,
 * otherwise eight bullets followed by the last four characters of the key.
 */
internal fun maskLicenseKey(key: String): String =
    if (key.isBlank()) "–" else if (key.length <= 4) "•".repeat(8) else "•".repeat(8) + key.takeLast(4)
