/*
 * Suspends until the active order's state flow emits a terminal state, as judged by
 * IsTerminalOrderState, and returns that state.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.OrderState
import kotlinx.coroutines.flow.first

/** Wartet, bis die Order einen Terminalzustand erreicht. */
internal class StopWatchAwaiter(
    private val orderManager: IOrderManager,
    private val st: OrderState.Active,
) {
    suspend fun run(): OrderState =
        orderManager.stateFlow(st).first {
            // A fresh predicate per emission is fine because it holds no state.
            IsTerminalOrderState().test(it)
        }
}
