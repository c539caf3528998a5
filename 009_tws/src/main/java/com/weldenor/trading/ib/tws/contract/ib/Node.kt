/*
 * Pairs a converted order with its ids, OCA group and account.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Order

internal data class Node(
    val order: Order,
    val orderId: Int,
    val parentId: Int,
    val ocaGroup: String?,
    val account: String?
)
