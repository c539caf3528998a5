/*
 * Creates a booked trade made of two paired executions that carry no broker data. execute
 * validates both sides first. Inside one transaction it then builds and saves both executions and
 * their pairing, emits the creation and trade-update events, and rewrites the PnL lots of the
 * affected trades before committing.
 */
package com.weldenor.trading.lot.business.cmd.booktrade

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.event.ExecutionCreated
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.pnl.lots.PnlLots
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.DB

import kotlin.time.Instant

import mu.KotlinLogging

/**
 * Legt einen neuen **Buchtrade** an:
 * zwei gepaarte [ExecutionDB]-Seiten – kein Broker.
 *
 * Plausibilitätsprüfung via [BookTradeRules]; blockierende Befunde werden mit
 * [IllegalArgumentException] abgewiesen. Nach erfolgreichem Anlegen werden die
 * betroffenen Trades neu berechnet (`PnlLots.rewrite`).
 */
class CreateBookTradeCmd(
	val side1: BookTradeSide,
	val side2: BookTradeSide,
	val timestamp: Instant,
	val account: AccountDB
) {

	/**
	 * Both execution fields are assigned only inside execute; reading either one earlier throws,
	 * because they are lateinit.
	 */
	lateinit var execution1: ExecutionDB
		private set
	lateinit var execution2: ExecutionDB
		private set

	fun execute(): CreateBookTradeCmd =
		collectEvents {
			// Validation runs before the transaction opens, so a blocking finding throws
			// IllegalArgumentException and nothing is saved.
			requireValid(side1, side2, timestamp, account)

			DB.beginTransaction().use { tx ->
				execution1 = newExecution(side1)
				execution2 = newExecution(side2)

				DB.saveAll(execution1, execution2)
				// The result of pairWith is saved only after both executions have been saved.
				DB.saveAll(execution1.pairWith(execution2))

				event(ExecutionCreated(execution1))
				event(ExecutionCreated(execution2))

				// tradesOf removes duplicates, so when both sides share one trade it gets a single
				// event and a single rewrite.
				val betroffene = tradesOf(side1, side2)
				betroffene.forEach { trade -> event(TradeUpdatedEvent(trade, "executions")) }
				PnlLots.rewrite(betroffene)
				tx.commit()
			}

			logger.info {
				"Buchtrade angelegt: ${side1.symbol} ${side1.size} @ ${side1.price} " +
					"(${side1.trade.name}) ⇄ ${side2.symbol} ${side2.size} @ ${side2.price} " +
					"(${side2.trade.name}) am $timestamp"
			}
			// Returns the command so callers can read execution1 and execution2.
			this@CreateBookTradeCmd
		}

	private fun newExecution(side: BookTradeSide): ExecutionDB =
		ExecutionDB().also { it.applySide(side, timestamp, account) }

	companion object {
		private val logger = KotlinLogging.logger {}
	}

}
