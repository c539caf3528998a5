/*
 * Holds one immutable snapshot of a strategy run, and every update returns a new copy.
 */
package com.weldenor.trading.lot.business.strategy.state

data class OpeningStockState(
    val status: StrategyStatus = StrategyStatus.Idle,
    val message: StrategyMessage? = null,
    val marketTide: Double? = null,
    val trades: List<OpeningStockTrade> = emptyList()
) {
    val isRunning: Boolean get() = status == StrategyStatus.Running
    val isError: Boolean get() = status is StrategyStatus.Error
    val isSuccess: Boolean get() = status == StrategyStatus.Success

    /**
     * Applies transform to each trade with a matching ticker, so duplicate tickers all change and
     * no match yields an equal list.
     */
    fun updateTrade(ticker: String, transform: (OpeningStockTrade) -> OpeningStockTrade): OpeningStockState {
        return copy(
            trades = trades.map { if (it.ticker == ticker) transform(it) else it }
        )
    }
}
