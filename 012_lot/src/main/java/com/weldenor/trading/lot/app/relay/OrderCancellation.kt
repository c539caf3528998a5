package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager

/**
 * Bridges strategy cancel callbacks to the TWS connection owned by the contract manager.
 */
private class OrderCancellation {

    suspend fun cancel(orderId: Int) {
        // Cancelling is only possible when the active contract manager talks to TWS
        val contractManager = ContractManager.impl as? TwsContractManager ?: return
        contractManager.useConnection { connection -> CancelOrderCommand(orderId)(connection) }
    }
}
