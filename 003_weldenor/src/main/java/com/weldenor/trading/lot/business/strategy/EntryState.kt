/*
 * A suspend predicate that is true when an order state is terminal or NotTransmitted.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState

internal val entryState: suspend (OrderState) -> Boolean = {
    it.isTerminal() || it is OrderState.NotTransmitted
}
