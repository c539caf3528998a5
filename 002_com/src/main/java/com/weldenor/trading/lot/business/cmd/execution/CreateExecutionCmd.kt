/*
 * Builds one new execution row from the constructor's values, saves it and emits an
 * ExecutionCreatedEvent, all inside collectEventsSuspendable. Callers construct the command, call
 * execute() once, then read the saved row from execution. Only contract, trade, size and state are
 * required; every other column left null stays null on the saved row.
 */
package com.weldenor.trading.lot.business.cmd.execution

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.ExecutionState
import com.weldenor.trading.lot.business.entity.PartDB
import com.weldenor.trading.lot.business.entity.StepDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.collectEventsSuspendable
import com.weldenor.trading.lot.business.event.impl.ExecutionCreatedEvent

import io.ebean.DB

import kotlin.time.Instant

class CreateExecutionCmd(
    val contract: Contract,
    val trade: TradeDB,
    val size: XBigNum,
    val state: ExecutionState,
    val step: StepDB? = null,
    val part: PartDB? = null,
    val price: XBigNum? = null,
    val commission: XBigNum? = null,
    val settlement: XBigNum? = null,

    val net: XBigNum? = null,

    val executionTimestamp: Instant? = null,
    val executionOrder: Long? = null,
    val multiplier: XBigNum? = null
) {
    /**
     * Assigned only inside execute(), so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var execution: ExecutionDB

    suspend fun execute() = collectEventsSuspendable {
        execution = ExecutionDB()
        execution.symbol = contract.symbol
        execution.trade = trade
        execution.size = size
        execution.state = state
        execution.step = step
        execution.part = part
        // Constructor names differ from column names here: price goes to settlementPrice,
        // settlement to settlementOffset and net to settlementNet.
        execution.settlementPrice = price
        execution.commission = commission
        execution.settlementOffset = settlement
        execution.settlementNet = net
        execution.executionTimestamp = executionTimestamp
        execution.executionOrder = executionOrder
        execution.multiplier = multiplier
        // Runs after every field is assigned, so whatever it derives sees the final values before
        // the row is saved.
        execution.updateNet()

        DB.saveAll(execution)
        event(ExecutionCreatedEvent(execution))
        // The block's last expression is the command itself, so callers can reach the saved
        // execution through it.
        this@CreateExecutionCmd
    }
}
