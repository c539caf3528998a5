/*
 * Applies only the fields the caller set on a trade, records which property names changed, emits
 * update events, then saves the trade and returns the command.
 */
package com.weldenor.trading.lot.business.cmd.trade

import com.weldenor.common.kotlin.KOptional
import com.weldenor.trading.lot.business.cmd.execution.optionalUnset
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.StrategyUpdatedEvent
import com.weldenor.trading.lot.business.event.impl.TradeUpdatedEvent

import io.ebean.DB

class UpdateTradeCmd(
    val trade: TradeDB,
    val caption: KOptional<String> = optionalUnset(),
    val archived: KOptional<Boolean> = optionalUnset(),
    val strategy: KOptional<StrategyDB> = optionalUnset(),
) {
    fun execute() = collectEvents {
        // Holds the names of assigned fields for TradeUpdatedEvent; if nothing was set it stays
        // empty, yet the event and the save still happen.
        val properties = mutableListOf<String>()
        caption.letIfSet {
            trade.caption = it
            properties.add("caption")
        }
        archived.letIfSet {
            trade.archived = it
            properties.add("archived")
        }
        // Both the previous and the new strategy get an event naming "trades", as the trade leaves
        // one and joins the other.
        strategy.letIfSet {
            val oldStrategy = trade.strategy
            trade.strategy = it
            properties.add("strategy")
            event(StrategyUpdatedEvent(oldStrategy, "trades"))
            event(StrategyUpdatedEvent(it, "trades"))
        }
        event(TradeUpdatedEvent(trade, *properties.toTypedArray()))
        DB.save(trade)

        return@collectEvents this@UpdateTradeCmd
    }
}
