/*
 * Applies a partial update to one or more executions. Each property left unset keeps its current
 * value, while any set one, including an explicit null, is written to every execution. After the
 * assignments the net is recomputed, the names of the properties that were applied or changed are
 * gathered per execution into an ExecutionUpdatedEvent, and then all executions are saved in one
 * call.
 */
package com.weldenor.trading.lot.business.cmd.execution

import com.weldenor.common.kotlin.KOptional
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.ExecutionState
import com.weldenor.trading.lot.business.entity.PartDB
import com.weldenor.trading.lot.business.entity.StepDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.collectEventsSuspendable
import com.weldenor.trading.lot.business.event.impl.ExecutionUpdatedEvent
import io.ebean.DB
import kotlin.time.Instant

/**
 * Every property defaults to unset, so callers pass only what should change; nullable type
 * arguments let a caller clear a value by setting it to null.
 */
class UpdateExecutionCmd(
    val executions: Array<ExecutionDB>,
    val commission: KOptional<XBigNum> = optionalUnset(),
    val executionOrder: KOptional<Long?> = optionalUnset(),
    val executionTimestamp: KOptional<Instant> = optionalUnset(),
    val multiplier: KOptional<XBigNum> = optionalUnset(),
    val settlementPrice: KOptional<XBigNum> = optionalUnset(),
    val size: KOptional<XBigNum> = optionalUnset(),
    val state: KOptional<ExecutionState?> = optionalUnset(),
    val trade: KOptional<TradeDB?> = optionalUnset(),
    val step: KOptional<StepDB?> = optionalUnset(),
    val part: KOptional<PartDB?> = optionalUnset(),
) {

    /**
     * Events raised through event() are issued inside the collectEventsSuspendable block; returns
     * this command once all executions are saved.
     */
    suspend fun execute(): UpdateExecutionCmd = collectEventsSuspendable {
        for (execution in executions) {

            val updatedProperties = mutableListOf<String>()

            // letIfSet yields null for unset values, so only applied properties are recorded
            this@UpdateExecutionCmd.commission.letIfSet { execution.commission = it }?.let { updatedProperties.add("commission") }
            this@UpdateExecutionCmd.executionOrder.letIfSet { execution.executionOrder = it }?.let { updatedProperties.add("executionOrder") }
            this@UpdateExecutionCmd.executionTimestamp.letIfSet { execution.executionTimestamp = it }?.let { updatedProperties.add("executionTimestamp") }
            this@UpdateExecutionCmd.multiplier.letIfSet { execution.multiplier = it }?.let { updatedProperties.add("multiplier") }
            this@UpdateExecutionCmd.settlementPrice.letIfSet { execution.settlementPrice = it }?.let { updatedProperties.add("settlementPrice") }
            this@UpdateExecutionCmd.size.letIfSet { execution.size = it }?.let { updatedProperties.add("size") }
            this@UpdateExecutionCmd.state.letIfSet { execution.state = it }?.let { updatedProperties.add("state") }
            this@UpdateExecutionCmd.trade.letIfSet { execution.trade = it }?.let { updatedProperties.add("trade") }
            this@UpdateExecutionCmd.step.letIfSet { execution.step = it }?.let { updatedProperties.add("step") }
            this@UpdateExecutionCmd.part.letIfSet { execution.part = it }?.let { updatedProperties.add("part") }

            // updateNet runs after every assignment so it works from the values just set;
            // settlementNet is listed only when the recomputed value differs from the one before.
            val prevSettlementNet = execution.settlementNet
            execution.updateNet()
            if (execution.settlementNet != prevSettlementNet) {
                updatedProperties.add("settlementNet")
            }

            // Names follow assignment order with settlementNet last; if nothing was set and the
            // net is unchanged, the list is empty but the event is still raised.
            event(ExecutionUpdatedEvent(execution, updatedProperties.toTypedArray()))
        }

        // Saved together only after every execution was updated and its event raised.
        DB.saveAll(*executions)

        this@UpdateExecutionCmd
    }

}
