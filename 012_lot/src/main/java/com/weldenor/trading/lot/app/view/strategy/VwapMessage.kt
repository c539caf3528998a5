/*
 * Rendering input: either a wrapped strategy message or a missing-currency notice for a symbol.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

internal sealed interface VwapMessage {
	data class Strategy(val message: StrategyMessage): VwapMessage
	data class NoCurrency(val symbol: String): VwapMessage
}
