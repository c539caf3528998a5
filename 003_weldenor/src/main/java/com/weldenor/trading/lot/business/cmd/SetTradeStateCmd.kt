/*
 * Sets a trade's state inside retryOnConflict and collectEvents, and emits an update event naming
 * "state" only when the new state differs from the current one.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import mu.KotlinLogging

class SetTradeStateCmd(
    val trade: TradeDB,
    val state: TradeState
) {

    fun execute() = this.apply {
        retryOnConflict(trade) {

            collectEvents {
                if (trade.getState() != state) {
                    trade.setState(state)
                    event(TradeUpdatedEvent(trade, "state"))
                }

                // The save and the log run on every call, even when the state was already equal
                // and no event was emitted.
                DB.save(trade)

                logger.info { "SetTradeState for Trade: $trade: $state" }
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
