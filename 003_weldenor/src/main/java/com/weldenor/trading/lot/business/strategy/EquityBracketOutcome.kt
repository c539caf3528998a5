/*
 * Result of placing an equity bracket: Placed carries a message, Failed a message plus an optional
 * alert.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

sealed interface EquityBracketOutcome {
    data class Placed(val message: StrategyMessage) : EquityBracketOutcome
    data class Failed(val message: StrategyMessage, val alert: StrategyAlert? = null) : EquityBracketOutcome
}
