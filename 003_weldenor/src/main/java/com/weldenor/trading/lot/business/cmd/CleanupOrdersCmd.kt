package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.common.event.collectEventsSuspendable
import io.ebean.DB

class CleanupOrdersCmd(val orders: Array<OrderDB>) {

    suspend fun execute(): CleanupOrdersCmd = collectEventsSuspendable {
        // When the contract manager is not the TWS one or no connection result comes back,
        // the open orders are unknown, so no order gets deleted.
        val orderRefs: List<String> = (ContractManager.impl as? TwsContractManager)?.useConnection { con ->
            con.allOpenOrders().mapNotNull { it.openOrder.orderRef }
        } ?: return@collectEventsSuspendable this@CleanupOrdersCmd

        // Delete every order whose ident is not among the orders still open at the broker
        DB.beginTransaction().use { tx ->
            orders.filter { it.ident !in orderRefs }
                    .forEach { order -> DeleteOrderCmd(order).execute() }

            // The deletes commit together; if any DeleteOrderCmd throws, the transaction closes
            // without commit and none are kept.
            tx.commit()
        }
        // Returns this command so calls can be chained.
        this@CleanupOrdersCmd
    }
}
