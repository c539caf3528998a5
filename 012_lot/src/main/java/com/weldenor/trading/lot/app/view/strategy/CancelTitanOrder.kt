package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager

/**
 * Cancels a single order on TWS; does nothing if the active contract
 * manager is not a [TwsContractManager].
 */
suspend fun cancelTitanOrder(orderId: Int) {
    (ContractManager.impl as? TwsContractManager)?.useConnection { connection ->
        cancelOrderOnConnection(connection, orderId)
    }
}
