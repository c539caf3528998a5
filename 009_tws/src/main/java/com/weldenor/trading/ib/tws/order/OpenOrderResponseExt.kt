/*
 * Converts an open-order response into order-tree links: a parent reference and OCA grouping.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.OrderTreeContext
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse

fun OpenOrderResponse.toOrderTreeContext(): OrderTreeContext {
    // A null or non-positive parent id gives null, while id 7 becomes "7:".
    val parentRef = parentId?.takeIf { it > 0 }?.let { "$it:" }
    val ocaGroupRef = ocaGroup?.takeIf { it.isNotBlank() }
    // Set only when a non-blank group exists; ocaType 3 gives false, any other type gives true.
    val ocaWithOverfillProtection = if (ocaGroupRef != null) ocaType != 3 else null
    return OrderTreeContext(
        parentRef,
        ocaGroupRef,
        ocaWithOverfillProtection,
    )
}
