/*
 * Lets the controller be passed wherever an (InteractionEvent) -> Unit callback is expected.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.lot.app.plot.equity.EquityCurveController
import com.weldenor.trading.lot.app.plot.interaction.InteractionEvent

/**
 * Forwards interaction events to the equity curve controller.
 */
internal class EquityCurveEventHandler(
    private val controller: EquityCurveController,
) : (InteractionEvent) -> Unit {
    override fun invoke(event: InteractionEvent) {
        // Exceptions from the controller propagate to whoever raised the event.
        controller.handleEvent(event)
    }
}
