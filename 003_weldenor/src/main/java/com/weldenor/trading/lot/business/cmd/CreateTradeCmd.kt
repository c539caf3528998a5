/*
 * Builds a new TradeDB from the caption, the auto-clean flag and the optional description and
 * strategy, saves it with Ebean, and returns the command so the caller can read the created trade.
 * The body runs inside collectEvents, which records a TradeCreatedEvent and, when a strategy is
 * given, a StrategyUpdatedEvent. retryOnConflict wraps everything and is passed the strategy's
 * value if one is set, and null otherwise.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.StrategyUpdatedEvent
import com.weldenor.trading.lot.business.event.TradeCreatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.common.optional.KOptional
import com.weldenor.trading.lot.common.optional.optionalUnset

import io.ebean.DB

import mu.KotlinLogging

class CreateTradeCmd(
	val caption: String,
	val autoClean: Boolean,
	val description: KOptional<String> = optionalUnset(),
	val strategy: KOptional<StrategyDB> = optionalUnset()
) {

	/**
	 * Assigned only inside execute, so reading it before execute has run throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var trade: TradeDB

	fun execute(): CreateTradeCmd =
		retryOnConflict(strategy.takeIfSet()?.value) {
			collectEvents {
				trade = TradeDB()
				trade.name = caption
				trade.setAutoClean(autoClean)

				description.letIfSet { trade.setDescription(it) }

				strategy.letIfSet {
					trade.setStrategy(it)
					// The link is set on both sides: the trade points to the strategy and the
					// strategy's trades list gains the trade. The event names the changed property
					// "trades".
					it.trades.add(trade)
					event(StrategyUpdatedEvent(it, "trades"))
				}

				event(TradeCreatedEvent(trade))

				// Only the trade is passed to DB.save; the strategy itself is not saved here.
				DB.save(trade)

				logger.info { "Trade created: $trade" }

				this@CreateTradeCmd
			}
		}

	companion object {
		private val logger = KotlinLogging.logger {}
	}

}
