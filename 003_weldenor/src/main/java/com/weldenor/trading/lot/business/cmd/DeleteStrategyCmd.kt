/*
 * Deletes a strategy and, when it has one, its generic container and that container's values. It
 * records a StrategyDeletedEvent inside collectEvents, under retryOnConflict keyed on the
 * strategy.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.event.StrategyDeletedEvent
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.DB

import mu.KotlinLogging

class DeleteStrategyCmd(val strategy: StrategyDB) {

	fun execute(): DeleteStrategyCmd = retryOnConflict(strategy) {
		collectEvents {
			event(StrategyDeletedEvent(strategy))

			// Deletion order is values, then container, then strategy, so each row goes before the
			// one that holds it.
			strategy.genericContainer?.let { DB.deleteAll(it.values) }
			strategy.genericContainer?.let { DB.delete(it) }
			DB.delete(strategy)

			logger.info { "Strategy deleted: $strategy" }

			this@DeleteStrategyCmd
		}
	}

	companion object {
		private val logger = KotlinLogging.logger {}
	}

}
