package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.OpeningStockState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.common.task.TaskId

/**
 * Screen state for the Opening Stock strategy.
 *
 * @property targetMarketValue market value to commit to the opening trades.
 * @property topN              how many candidates to trade.
 * @property transmit          whether orders are transmitted.
 * @property uwTokenPresent    whether a UW token is present — must be true to start.
 */
internal data class OpeningStockViewState(
    val targetMarketValue: Int = 2500,
    val topN: Int = 3,
    val transmit: Boolean = false,
    val transmitReady: Boolean = false,
    val uwTokenPresent: Boolean = false,
    val scheduledTaskId: TaskId? = null,
    val strategyState: OpeningStockState = OpeningStockState(),
) {
    val running: Boolean get() = strategyState.isRunning
    val message: StrategyMessage? get() = strategyState.message
    val error: Boolean get() = strategyState.isError
    val success: Boolean get() = strategyState.isSuccess
    val taskRunning: Boolean get() = scheduledTaskId != null
    /**
     * All three must hold, so starting is blocked while a scheduled task exists or the strategy is
     * running.
     */
    val canStart: Boolean get() = uwTokenPresent && !taskRunning && !running
    val transmitDisabled: Boolean get() = taskRunning || running

    /** Start shows while idle; cancel and the progress indicator while the task runs. */
    val startVisible: Boolean get() = !taskRunning
    val cancelVisible: Boolean get() = taskRunning
    val progressVisible: Boolean get() = taskRunning || running
    val tradesList: List<TradesPart> get() = tradesParts

    /**
     * The status lines: a hint when no UW token is present, otherwise the market tide followed by one line
     * per trade, or nothing while the market tide is unknown.
     */
    val tradesParts: List<TradesPart>
        get() = when {
            // The token check comes first, so even a known market tide is hidden without a token.
            !uwTokenPresent -> listOf(TradesPart.NoUwToken)

            strategyState.marketTide != null -> buildList {
                // Signed with grouping and no decimals in the default locale, e.g. 1234567.4
                // renders as "+1,234,567".
                add(TradesPart.Plain("Market-Tide: ${"%+,.0f".format(strategyState.marketTide!!)} (Net-Call − Net-Put-Premium)"))
                // Trades are listed only after the tide line; without a tide, trades are dropped
                // even if present.
                strategyState.trades.forEach { trade ->
                    add(
                        TradesPart.TradeLine(
                            shares = trade.shares,
                            ticker = trade.ticker,
                            price = trade.price.toString(),
                            marketValue = trade.marketValue.toString(),
                            netFlow = "%+,.0f".format(trade.netFlow),
                            status = trade.status.toString(),
                            info = trade.info,
                        )
                    )
                }
            }

            else -> emptyList()
        }
}
