/*
 * Deletes the order whose ident equals orderRef inside a collectEvents block, recording an
 * OrderDeletedEvent before the delete, and returns the command itself on every path; a missing
 * order causes no event and no delete.
 */
package com.weldenor.trading.lot.ib.tws

import com.weldenor.common.entity.findOneOrNull
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import com.weldenor.trading.lot.business.event.OrderDeletedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import mu.KotlinLogging

class FindByOrderRefAndDeleteOrderCmd(val orderRef: String) {

  companion object {
    private val logger = KotlinLogging.logger {}
  }

  fun execute(): FindByOrderRefAndDeleteOrderCmd {

    return collectEvents {
      // When findOneOrNull gives null, the early return leaves the block with no event and no
      // delete.
      val orderDb = QOrderDB()
        .ident
        .eq(orderRef)
        .findOneOrNull() ?: return@collectEvents this@FindByOrderRefAndDeleteOrderCmd

      // The event is recorded before DB.delete and takes the order's trade as a second argument.
      event(OrderDeletedEvent(orderDb, orderDb.getTrade()))
      DB.delete(orderDb)
      logger.info { "Order deleted: ${orderDb}" }
      this@FindByOrderRefAndDeleteOrderCmd
    }
  }
}
