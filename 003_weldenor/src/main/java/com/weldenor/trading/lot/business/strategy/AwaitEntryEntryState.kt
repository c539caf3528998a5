package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState

/**
 * Answers true when waiting for the entry order can stop, so an order that was never sent does not
 * block forever.
 */
class AwaitEntryEntryState {
    // Waiting for entry ends once the order is terminal or was never transmitted
    suspend operator fun invoke(entryState: OrderState) = entryState.isTerminal || (entryState is OrderState.NotTransmitted)
}
