package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState

/** Prüft, ob die Order in einen Terminalzustand übergegangen ist. */
private class AwaitLegFillCheck {
    /**
     * True for any state after which no fill can follow, whether a success or a failure, so the
     * wait ends in either case.
     */
    operator fun invoke(it: OrderState): Boolean = it is OrderState.Filled ||
            it is OrderState.PartiallyCancelled || it is OrderState.Cancelled ||
            it is OrderState.NotTransmitted || it is OrderState.Rejected ||
            it is OrderState.NotFound
}
