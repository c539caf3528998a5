package com.weldenor.trading.lot.business.cmd.booktrade

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.event.ExecutionDeletedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.pnl.lots.PnlLots
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.DB

import mu.KotlinLogging

/**
 * Löscht einen **Buchtrade**: beide gepaarten Seiten.
 *
 * Ein Buchtrade wird ausschließlich über sein Paar gelöscht (nie als einzelne
 * Execution). Nach dem Löschen werden alle betroffenen Trades neu berechnet.
 *
 * Parallelität: das Löschen mutiert beide Execution-Rows sowie die PnlLot-Rows
 * der betroffenen Trades; bei Konflikten wiederholt [retryOnConflict] den Vorgang.
 */
class DeleteBookTradeCmd(val execution: ExecutionDB) {

	fun execute(): DeleteBookTradeCmd =
		retryOnConflict(execution, execution.getCounterpart()) {
			collectEvents {

				// Only paired executions can be deleted here; a lone execution fails before any
				// transaction opens.
				val partner = requireNotNull(execution.getCounterpart()) {
					"Execution ${execution.getUuid()} ist kein Buchtrade (keine Gegenseite)"
				}
				require(execution.isBookTrade() && partner.isBookTrade()) {
					"Execution ${execution.getUuid()} ist kein Buchtrade (Broker-Zuordnung vorhanden)"
				}

				DB.beginTransaction().use { tx ->
					val betroffene = listOfNotNull(execution.getTrade(), partner.getTrade()).distinctBy { it.getUuid() }
					// Lots are cleared before the executions go, presumably so no lot still
					// references a deleted row.
					PnlLots.clear(betroffene)
					// The pair link is removed and saved first; deleting while still linked would
					// leave each row referencing the other.
					DB.saveAll(execution.unpair())		// Trennen vor dem Löschen
					DB.deleteAll(listOf(execution, partner))

					event(ExecutionDeletedEvent(execution))
					event(ExecutionDeletedEvent(partner))
					betroffene.forEach { trade -> event(TradeUpdatedEvent(trade, "executions")) }
					// The rewrite runs after the delete in the same transaction, so recomputed
					// lots reflect only the remaining executions.
					PnlLots.rewrite(betroffene)
					tx.commit()
				}

				logger.info { "Buchtrade gelöscht: ${execution.getUuid()} ⇄ ${partner.getUuid()}" }
				this@DeleteBookTradeCmd
			}
		}

	companion object {
		private val logger = KotlinLogging.logger {}
	}

}
