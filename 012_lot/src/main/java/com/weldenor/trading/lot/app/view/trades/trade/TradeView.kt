/*
 * Turns a PnL value into two-decimal display text with an explicit plus sign, and into a JavaFX
 * inline text colour.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.bignum.XBigNum

// ---------------------------------------------------------------------------
// Formatting helpers
// ---------------------------------------------------------------------------

private fun formatPnl(value: XBigNum): String {
    val formatted = "%.2f".format(value.toDouble())
    // Zero counts as non-negative, so it shows as "+0.00".
    return if (value >= XBigNum.ZERO) "+$formatted" else formatted
}

/**
 * Zero gets the theme's colour variable, not green or red.
 */
private fun pnlInlineStyle(value: XBigNum): String = when {
    value > XBigNum.ZERO -> "-fx-text-fill: #66bb6a;"   // green
    value < XBigNum.ZERO -> "-fx-text-fill: #ef5350;"   // red
    else -> "-fx-text-fill: -lot-color-7;"
}
