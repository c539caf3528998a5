/*
 * Deletes the given trades together with their steps, parts and executions in one Ebean
 * transaction, emitting a deletion event for each trade and each child before the delete runs.
 */
package com.weldenor.trading.lot.business.cmd.trade

import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.ExecutionDeletedEvent
import com.weldenor.trading.lot.business.event.impl.PartDeletedEvent
import com.weldenor.trading.lot.business.event.impl.StepDeletedEvent
import com.weldenor.trading.lot.business.event.impl.TradeDeletedEvent

import io.ebean.DB

class DeleteTradesCmd(val trades: List<TradeDB>) {
    constructor(vararg trades: TradeDB) : this(trades.toList())

    fun execute() = collectEvents {

        DB.beginTransaction().use { tx ->
            val steps = trades.flatMap { trade -> trade.steps }
            val parts = trades.flatMap { trade -> trade.parts }
            val executions = trades.flatMap { trade -> trade.executions }

            trades.forEach { trade -> event(TradeDeletedEvent(trade, trade.strategy)) }
            steps.forEach { step -> event(StepDeletedEvent(step)) }
            parts.forEach { part -> event(PartDeletedEvent(part)) }
            executions.forEach { execution -> event(ExecutionDeletedEvent(execution)) }

            // Children come before their trades in one deleteAll call, and listOfNotNull drops any
            // null entries.
            DB.deleteAll(listOfNotNull(*executions.toTypedArray(), *steps.toTypedArray(), *parts.toTypedArray(), *trades.toTypedArray()))

            // Without this commit, closing the transaction in use rolls the deletes back.
            tx.commit()
        }
    }
}
