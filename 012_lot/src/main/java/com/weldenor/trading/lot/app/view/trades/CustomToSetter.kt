/*
 * Wraps TradesPaneController.setCustomTo as a plain (LocalDate) -> Unit function, forwarding each
 * chosen date unchanged.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.datetime.LocalDate

private class CustomToSetter(private val controller: TradesPaneController) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) {
        controller.setCustomTo(date)
    }
}
