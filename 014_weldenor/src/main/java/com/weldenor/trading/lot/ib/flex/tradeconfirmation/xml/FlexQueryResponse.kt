/*
 * Top-level query response; its toString labels it TradesFlexQueryResponse rather than its class
 * name.
 */
package com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml

class FlexQueryResponse(
    val queryName: String,
    val type: String,
    val flexStatements: FlexStatements
) {
    override fun toString(): String {
        return "TradesFlexQueryResponse(queryName='$queryName', type='$type', flexStatements=$flexStatements)"
    }
}
