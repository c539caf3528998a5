/*
 * Immutable running, error and autostart values, defaulting to stopped, no error and no autostart.
 */
package com.weldenor.trading.lot.app.view.settings

internal data class AiState(
    val running: Boolean = false,
    val error: String? = null,
    val autostart: Boolean = false,
)
