package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager

/** Cancels one outstanding order on the TWS connection; does nothing without a TWS contract manager. */
internal suspend fun cancelOrderTask(orderId: Int) {
    // Any other contract manager makes this a silent no-op.
    val manager = ContractManager.impl as? TwsContractManager ?: return
    // The connection is borrowed only for the duration of the cancel.
    manager.useConnection { conn -> cancelOrderOn(conn, orderId) }
}
