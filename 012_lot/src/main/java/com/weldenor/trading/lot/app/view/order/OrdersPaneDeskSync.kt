package com.weldenor.trading.lot.app.view.order

import com.weldenor.trading.lot.util.coroutine.fx
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Tracks the selected desk's OrderManager: when it changes, rebind to the new desk's orders,
 * or show "not connected" when there is no desk / no order service.
 */
internal suspend fun OrdersPane.syncDeskOrders() {
    // distinctUntilChanged means a desk change that keeps the same order manager does not reload
    // the tree.
    deskSelection.value
        .map { desk -> desk?.orders }
        .distinctUntilChanged()
        .collect { orderManager ->
            if (orderManager != null) {
                loadOrders(orderManager)
            } else {
                // Without cancelling, the old state job could keep writing into the cleared tree.
                stateJob?.cancel()
                // Tree and label are scene-graph nodes, so they are changed on the FX thread.
                fx {
                    rootItem.children.clear()
                    statusLabel.text = orderString("order.status.notConnected")
                }
            }
        }
}
