/*
 * Tells whether an order state is terminal by reading its isTerminal flag.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState

internal class IsTerminalPredicate {
    suspend fun test(s: OrderState): Boolean = s.isTerminal
}
