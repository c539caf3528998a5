/*
 * Builds a trade for the given user and strategy, saves it with Ebean, and records a
 * TradeCreatedEvent inside collectEvents, returning the command so callers can read the new trade.
 */
package com.weldenor.trading.lot.business.cmd.trade

import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.TradeCreatedEvent

import io.ebean.DB

class CreateTradeCmd(val user: UserDB, val strategy: StrategyDB) {
    /**
     * Assigned only by execute; reading it before execute has run throws.
     */
    lateinit var trade: TradeDB

    fun execute() = collectEvents {
        trade = TradeDB().also {
            it.user = user
            it.strategy = strategy
        }.also { DB.save(it) }

        event(TradeCreatedEvent(trade))

        return@collectEvents this@CreateTradeCmd
    }
}
