/*
 * Row model pairing an order with its account, asset key and symbol, selected by default.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.titan.common.Order

private data class OrderItem(val account: String, val assetKey: String, val symbol: String, val order: Order, val selected: Boolean = true) {
}
