/*
 * Adapts the equity curve controller to a plain (InteractionEvent) -> Unit callback by passing
 * each event to its handleEvent method.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.app.plot.equity.EquityCurveController
import com.weldenor.trading.lot.app.plot.interaction.InteractionEvent

internal class Trades2ReportViewEquityCurveHandler(
    private val receiver: EquityCurveController
) : (InteractionEvent) -> Unit {
    override fun invoke(event: InteractionEvent) {
        receiver.handleEvent(event)
    }
}
