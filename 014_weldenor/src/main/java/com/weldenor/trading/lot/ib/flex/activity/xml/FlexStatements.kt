/*
 * Pairs an optional count string with the FlexStatement list; count is not derived from the list.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class FlexStatements(
    val count: String?,
    val flexStatements: List<FlexStatement>
)
