/*
 * Holds an intended order and checks whether an existing order corresponds to it.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

internal data class PlannedOrder(
    val action: EgsAction,
    val size: XBigNum,
    val expectType: EgsOrderType?,
    val expectLimit: XBigNum?,
) {
    /**
     * Size must be equal. Type and limit are checked only when both sides set them, and the limit
     * is compared with compareTo.
     */
    fun matches(order: EgsTwsOrder): Boolean =
        order.size == size
            && (expectType == null || order.type == null || order.type == expectType)
            && (expectLimit == null || order.limitPrice == null || order.limitPrice.compareTo(expectLimit) == 0)
}
