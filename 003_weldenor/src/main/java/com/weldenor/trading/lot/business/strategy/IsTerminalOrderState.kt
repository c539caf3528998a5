package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState

/** Prüft, ob ein Orderstate terminal ist. */
internal class IsTerminalOrderState {
    /**
     * Reads isTerminal directly and adds no rule of its own.
     */
    suspend fun test(state: OrderState) = state.isTerminal
}
