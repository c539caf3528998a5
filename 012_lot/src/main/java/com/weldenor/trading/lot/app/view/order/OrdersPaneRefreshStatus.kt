package com.weldenor.trading.lot.app.view.order

import com.weldenor.trading.common.contract.OrderState

/** Updates [node]'s status and inactive flag from [newState] and refreshes the tree. */
internal fun OrdersPane.refreshNodeStatus(node: OrderNode, newState: OrderState) {
    node.status.set(newState.formatStatus())
    node.isInactive = newState.isInactive()
    // Status is a property, but dimming reads isInactive in updateItem, so rows need a refresh.
    treeTable.refresh()
}
