/*
 * Reports whether an order state is terminal via its isTerminal flag.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState

internal class TerminalStatePredicate {
    suspend fun test(s: OrderState): Boolean = s.isTerminal
}
