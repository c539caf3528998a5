/*
 * Deletes a batch of executions in one transaction and emits update events for everything that
 * referenced them. Affected trades, parts, steps and strategies are each deduplicated first, so
 * one trade shared by three executions yields a single TradeUpdatedEvent.
 */
package com.weldenor.trading.lot.business.cmd.execution

import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.ExecutionDeletedEvent
import com.weldenor.trading.lot.business.event.impl.PartUpdatedEvent
import com.weldenor.trading.lot.business.event.impl.StepUpdatedEvent
import com.weldenor.trading.lot.business.event.impl.StrategyUpdatedEvent
import com.weldenor.trading.lot.business.event.impl.TradeUpdatedEvent

import io.ebean.DB

class  DeleteExecutionsCmd(
    vararg val executions: ExecutionDB
) {

    fun execute() = collectEvents {
        // If deleteAll throws, use closes the transaction without reaching commit.
        DB.beginTransaction().use {
            val trades = executions.map { it.trade }.distinct()
            val parts = executions.mapNotNull { it.part }.distinct()
            val steps = executions.mapNotNull { it.step }.distinct()
            // Derived from the already distinct trades, so two trades in one strategy give one
            // StrategyUpdatedEvent.
            val strategies = trades.map { it.strategy }.distinct()

            trades.forEach { event(TradeUpdatedEvent(it, "executions", "parts", "steps")) }
            parts.forEach { event(PartUpdatedEvent(it, "executions")) }
            steps.forEach { event(StepUpdatedEvent(it, "executions")) }
            strategies.forEach { event(StrategyUpdatedEvent(it, "trades")) }

            executions.forEach { event(ExecutionDeletedEvent(it)) }

            // An empty batch emits no events and deletes nothing, but still commits.
            DB.deleteAll(executions.toList())

            it.commit()
        }
    }
}
