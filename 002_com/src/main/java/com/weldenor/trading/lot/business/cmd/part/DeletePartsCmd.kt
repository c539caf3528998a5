/*
 * Deletes the given parts in one transaction. Before the delete, and inside collectEvents, it
 * raises an update event per distinct trade, one per execution of each part, and a delete event
 * per part.
 */
package com.weldenor.trading.lot.business.cmd.part

import com.weldenor.trading.lot.business.entity.PartDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.ExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.impl.PartDeletedEvent
import com.weldenor.trading.lot.business.event.impl.TradeUpdatedEvent

import io.ebean.DB

import kotlin.use

class DeletePartsCmd(vararg val parts: PartDB)
{
    fun execute() {
        collectEvents {
            // Leaving this block before commit closes the transaction uncommitted, so Ebean rolls
            // the delete back.
            DB.beginTransaction().use { tx ->
                val executions = parts.flatMap { it.executions }
                // Parts p1 and p2 on trade A and p3 on trade B yield two trade events, not three.
                val trades = parts.map { it.trade }.distinct()

                for (trade in trades) {
                    event(TradeUpdatedEvent(trade, arrayOf("parts")))
                }

                for (execution in executions) {
                    event(ExecutionUpdatedEvent(execution, arrayOf("part")))
                }

                for (part in parts) {
                    event(PartDeletedEvent(part))
                }

                DB.deleteAll(parts.toList())

                tx.commit()
            }
        }
    }
}
