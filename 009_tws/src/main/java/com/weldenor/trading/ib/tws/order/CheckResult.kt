/*
 * Bundles an order check's commission, margin impact and warning, each optional.
 */
package com.weldenor.trading.ib.tws.order

data class CheckResult(
    val commission: Commission?,
    val marginImpact: MarginImpact?,
    val warning: String?,
)
