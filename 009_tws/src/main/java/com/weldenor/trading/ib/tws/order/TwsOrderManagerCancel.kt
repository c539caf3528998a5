/*
 * Cancels an active order on its TWS connection, addressing it by the TWS order ID derived from
 * its broker ID.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.ib.tws.api.TwsConnection

// ── Free helpers ──────────────────────────────────────────────────────────────

internal suspend fun TwsConnection.cancelOrderOf(orderState: OrderState.Active) {
    // Only an Active state is accepted here, so pending or untransmitted orders cannot reach this
    // call.
    cancelOrder(orderState.brokerId.twsOrderId())
}
