/*
 * Creates a smart-entry trade with its entry and stop-loss orders on the IO dispatcher, returning
 * the stored trade or null. It first looks up the strategy by UUID. If the strategy is missing, it
 * sets the shared state flow to Error and stops. Otherwise CreateTradeAndOrderCmd receives lambdas
 * that fetch the strategy again and run FindOrCreateTradeCmd, naming the trade from the strategy
 * name and stock symbol and setting its ref to "smartentry". It also receives each order's ref
 * paired with its formatted text.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Legt den Trade samt Entry- und Stop-Loss-Order an.
 *
 * Fehlt die Strategie, wechselt der Zustand auf Error und es wird
 * `null` geliefert, statt den Cmd scheitern zu lassen.
 */
internal suspend fun SmartEntryEquitiesStrategy.createSmartEntryTrade(
    tradeStrategy: TradeStrategyRef,
    entryOrder: Order,
    stopLossOrder: Order,
    accountId: String,
    stock: Stock,
): TradeDB? = withContext(Dispatchers.IO) {
    if (StrategyDB.findByUuid(tradeStrategy.uuid) == null) {
        (state as MutableStateFlow<SimpleStrategyState>).update {
            // The update copies the current state, changing only status and message. The cast
            // requires the state to be a MutableStateFlow.
            it.copy(status = StrategyStatus.Error, message = EquityMessage.TradeStrategyMissing(tradeStrategy.name))
        }
        // Because withContext is the function body, this null becomes the function's result.
        return@withContext null
    }

    // The strategy is looked up again here; if it has gone since the check, error() throws instead
    // of returning null. Both orders need a non-null orderRef, or the !! throws.
    CreateTradeAndOrderCmd(
        findOrCreateStrategy = {
            StrategyDB.findByUuid(tradeStrategy.uuid)
                ?: error("Strategie ${tradeStrategy.uuid} existiert nicht mehr")
        },
        findOrCreateTrade = { strategy ->
            FindOrCreateTradeCmd(
                null,
                { trade -> trade.setRef("smartentry") },
                strategy,
                SmartEntryEquitiesStrategy.tradeName(strategy.name, stock.symbol),
                true,
                "autocreated ${now()}",
            ).execute().trade
        },
        orders = arrayOf(
            entryOrder.orderRef!! to OrderTextFormat.format(entryOrder),
            stopLossOrder.orderRef!! to OrderTextFormat.format(stopLossOrder),
        ),
        account = accountId,
    ).execute().trade
}
