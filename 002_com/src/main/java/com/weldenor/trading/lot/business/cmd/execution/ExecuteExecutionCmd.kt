/*
 * Marks executions as executed by delegating to UpdateExecutionCmd with fixed values: zero price
 * and commission, multiplier 100, order 1 and the current time.
 */
package com.weldenor.trading.lot.business.cmd.execution

import com.weldenor.trading.common.now
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.ExecutionState
import com.weldenor.trading.lot.business.event.collectEventsSuspendable

import io.ebean.DB

class ExecuteExecutionCmd(
    vararg val executions: ExecutionDB
) {

    suspend fun execute() = collectEventsSuspendable {
        DB.beginTransaction().use {
            val price = XBigNum.ZERO
            // Fixed values applied to every execution in the batch, regardless of its contract.
            val multiplier = 100.toXBigNum()
            val commission = 0.toXBigNum()

            UpdateExecutionCmd(
                executions = arrayOf(*executions),
                commission = commission.optional(),
                executionOrder = 1L.optional(),
                executionTimestamp = now().optional(),
                multiplier = multiplier.optional(),
                price = price.optional(),
                state = ExecutionState.EXECUTED.optional()
            ).execute()

            // Commits only after UpdateExecutionCmd returns without throwing.
            it.commit()
        }
    }

}
