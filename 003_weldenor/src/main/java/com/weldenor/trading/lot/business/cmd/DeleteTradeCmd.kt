/*
 * Deletes a trade with all its orders, its generic container and values, and its PnL lot data in
 * one explicit Ebean transaction. It emits a TradeDeletedEvent for the trade plus one
 * OrderDeletedEvent per order.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.OrderDeletedEvent
import com.weldenor.trading.lot.business.event.TradeDeletedEvent
import com.weldenor.trading.lot.business.pnl.lots.PnlLots
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.DB

import mu.KotlinLogging

class DeleteTradeCmd(val trade: TradeDB) {

	fun execute(): DeleteTradeCmd = retryOnConflict(trade) {
		collectEvents {
			event(TradeDeletedEvent(trade, trade.getStrategy()))

			// use closes the transaction on exit, so if any step throws before commit, the
			// transaction ends uncommitted.
			DB.beginTransaction().use { tx ->

				trade.getOrders().forEach {
					event(OrderDeletedEvent(it, trade))
					DB.delete(it)
				}

				trade.getGenericContainer()?.let { DB.deleteAll(it.values) }
				trade.getGenericContainer()?.let { DB.delete(it) }

				// Lot data for this trade is cleared inside the same transaction, before the trade
				// row itself is deleted.
				PnlLots.clear(listOf(trade))

				DB.delete(trade)

				tx.commit()

			}

			logger.info { "Trade deleted: $trade" }

			this@DeleteTradeCmd
		}
	}

	companion object {
		private val logger = KotlinLogging.logger {}
	}

}
