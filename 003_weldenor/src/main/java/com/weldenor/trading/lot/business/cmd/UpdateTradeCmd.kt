/*
 * Applies a partial update to a trade, where only the optionals that are set change the entity,
 * and each change records its property name. The work runs inside retryOnConflict, scoped to the
 * trade and the new strategy if one is set. Events are gathered by collectEvents before the save.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.event.StrategyUpdatedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.common.optional.KOptional
import com.weldenor.trading.lot.common.optional.optionalUnset

import io.ebean.DB

import mu.KotlinLogging

class UpdateTradeCmd(
    val trade: TradeDB,
    val caption: KOptional<String> = optionalUnset(),
    state: KOptional<out TradeState> = optionalUnset(),
    val strategy: KOptional<StrategyDB> = optionalUnset()
) {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * The constructor takes an out-projected optional so callers can pass a subtype of TradeState;
     * this cast lets it be read as a plain KOptional<TradeState>.
     */
    @Suppress("UNCHECKED_CAST")
    val state: KOptional<TradeState> = state as KOptional<TradeState>

    fun execute(): UpdateTradeCmd {
        // The strategy goes to retryOnConflict only when it is set; otherwise null is passed.
        return retryOnConflict(trade, strategy.takeIfSet()?.value) {
            collectEvents {
                val properties = mutableListOf<String>()
                caption.letIfSet {
                    trade.setName(it)
                    // The caption is stored as the trade's name, so the event reports "name".
                    properties.add("name")
                }
                state.letIfSet {
                    trade.setState(it)
                    properties.add("state")
                }
                strategy.letIfSet {
                    val old = trade.getStrategy()
                    trade.setStrategy(it)
                    properties.add("strategy")
                    // A reassigned trade leaves its previous strategy, so that strategy also gets
                    // a "trades" update; a trade with no earlier strategy yields only the event
                    // for the new one.
                    if (old != null) {
                        event(StrategyUpdatedEvent(old, arrayOf("trades")))
                    }
                    event(StrategyUpdatedEvent(it, arrayOf("trades")))
                }
                // This event is emitted even when nothing was set, with an empty property array.
                event(TradeUpdatedEvent(trade, properties.toTypedArray()))
                DB.save(trade)
                logger.info { "Trade updated: $trade" }
                this@UpdateTradeCmd
            }
        }
    }

}
