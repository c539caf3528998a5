/*
 * Deletes the given strategies with their trades, steps, parts, executions, generic containers and
 * container values in one transaction, after recording a StrategyDeleteEvent per strategy and a
 * TradeDeletedEvent per trade.
 */
package com.weldenor.trading.lot.business.cmd.strategy

import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.StrategyDeleteEvent
import com.weldenor.trading.lot.business.event.impl.TradeDeletedEvent
import io.ebean.DB

class DeleteStrategyCmd(val strategies: List<StrategyDB>) {
    fun execute() = collectEvents {
        DB.beginTransaction().use { tx ->
            val trades = strategies.flatMap { it.trades }
            val steps = trades.flatMap { it.steps }
            val parts = trades.flatMap { it.parts }
            val executions = trades.flatMap { it.executions }
            // A strategy without a generic container adds nothing here or to values.
            val containers = strategies.mapNotNull { it.genericContainer }
            val values = containers.flatMap { it.values }
            // Events are recorded before deleteAll runs, from the entities as loaded.
            strategies.forEach { event(StrategyDeleteEvent(it)) }
            trades.forEach { event(TradeDeletedEvent(it, it.strategy)) }
            // Rows go in one flat list ordered children first: executions, steps and parts before
            // trades, values before containers, all before strategies.
            DB.deleteAll(listOfNotNull(
                *executions.toTypedArray(), *steps.toTypedArray(), *parts.toTypedArray(),
                *trades.toTypedArray(), *values.toTypedArray(), *containers.toTypedArray(), *strategies.toTypedArray())
            )
            // If anything earlier throws, use closes the transaction without this commit, so
            // nothing is deleted.
            tx.commit()
        }
    }
}
