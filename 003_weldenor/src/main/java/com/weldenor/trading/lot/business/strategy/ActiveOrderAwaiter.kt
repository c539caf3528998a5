/*
 * Waits for one active order to reach a terminal state and returns that state.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.OrderState
import kotlinx.coroutines.flow.first

internal class ActiveOrderAwaiter(
    private val orderManager: IOrderManager,
    private val active: OrderState.Active,
) {
    suspend fun run(): OrderState =
        orderManager.stateFlow(active).first {
            TerminalStatePredicate().test(it)
        }
}
