/*
 * Groups statements with a count stored separately, not computed from the list's size.
 */
package com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml

class FlexStatements(
    val count: Int,
    val flexStatements: List<FlexStatement>
) {
    override fun toString(): String {
        return "FlexStatements(count=$count, flexStatements=$flexStatements)"
    }
}
