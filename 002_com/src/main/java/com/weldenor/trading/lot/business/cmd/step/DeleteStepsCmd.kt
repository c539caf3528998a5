/*
 * Deletes the given steps in one transaction. Before the delete, and inside collectEvents, it
 * raises an update event per distinct trade, one per execution of each step, and a delete event
 * per step.
 */
package com.weldenor.trading.lot.business.cmd.step

import com.weldenor.trading.lot.business.entity.StepDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.ExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.impl.StepDeletedEvent
import com.weldenor.trading.lot.business.event.impl.TradeUpdatedEvent

import io.ebean.DB

import kotlin.use

class DeleteStepsCmd(vararg val steps: StepDB)
{
    fun execute() {
        collectEvents {
            // Leaving this block before commit closes the transaction uncommitted, so Ebean rolls
            // the delete back.
            DB.beginTransaction().use { tx ->
                val executions = steps.flatMap { it.executions }
                // Steps s1 and s2 on trade A and s3 on trade B yield two trade events, not three.
                val trades = steps.map { it.trade }.distinct()

                for (trade in trades) {
                    event(TradeUpdatedEvent(trade, arrayOf("steps")))
                }

                for (execution in executions) {
                    event(ExecutionUpdatedEvent(execution, arrayOf("step")))
                }

                for (step in steps) {
                    event(StepDeletedEvent(step))
                }

                DB.deleteAll(steps.toList())

                tx.commit()
            }
        }
    }
}
