/*
 * Builds and executes a CreateTradeAndOrderCmd that books one close order, serialized with
 * OrderTextFormat under the given ident, for the run's account and the existing strategy and trade
 * of the passed trade.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB

/**
 * Verbucht die Close-Order über [CreateTradeAndOrderCmd] für die Strategie und
 * den Trade des übergebenen Trades.
 */
internal fun placeCloseOrderCmd(
    trade: TradeDB,
    ident: String,
    closeOrder: Order,
    run: SmartEntryEquitiesStrategy.CloseRun,
): CreateTradeAndOrderCmd {
    // A null strategy uuid skips the lookup, so the strategy lambda raises IllegalStateException
    // through error() whenever it is called.
    val uuid = trade.getStrategy()?.uuid
    // The trade is looked up again by uuid rather than reused; if that row is gone, the lambda
    // throws instead of creating one.
    return CreateTradeAndOrderCmd(
        findOrCreateStrategy = {
            (if (uuid != null) StrategyDB.findByUuid(uuid) else null)
                ?: error("Trade ${trade.name} ohne Strategie")
        },
        findOrCreateTrade = {
            QTradeDB().uuid.eq(trade.getUuid()).findOne()
                ?: error("Trade ${trade.name} existiert nicht mehr")
        },
        orders = arrayOf(ident to OrderTextFormat.format(closeOrder)),
        account = run.accountId,
    ).execute()
}
