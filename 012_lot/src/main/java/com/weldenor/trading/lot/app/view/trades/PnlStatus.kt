/*
 * Holds P&L display flags; every default is false or NONE, so a no-argument instance is unloaded
 * and unmasked.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint

data class PnlStatus(
    val loaded: Boolean = false,
    val quality: PnlQualityHint = PnlQualityHint.NONE,
    val live: Boolean = false,
    val alertRiskyOpenPnl: Boolean = false,
    val masked: Boolean = false,
)
