/*
 * Reads every trade with its executions, strategy and account associations fetched eagerly rather
 * than lazily.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB

internal fun loadTrades(): List<TradeDB> =
    QTradeDB()
        .fetch("executions")
        .fetch("strategy")
        .fetch("account")
        .findList()
