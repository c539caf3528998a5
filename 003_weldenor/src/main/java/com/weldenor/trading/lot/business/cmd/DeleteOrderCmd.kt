/*
 * Deletes one order with Ebean inside collectEvents, wrapped in retryOnConflict keyed on that
 * order, and returns the command.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.event.OrderDeletedEvent
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.DB

import mu.KotlinLogging

class DeleteOrderCmd(val order: OrderDB) {

	fun execute(): DeleteOrderCmd = retryOnConflict(order) {
		collectEvents {
			// The event carries the order's trade, which is read here before the delete runs.
			event(OrderDeletedEvent(order, order.getTrade()))

			DB.delete(order)

			logger.info { "Order deleted: $order" }

			this@DeleteOrderCmd
		}
	}

	companion object {
		private val logger = KotlinLogging.logger {}
	}

}
