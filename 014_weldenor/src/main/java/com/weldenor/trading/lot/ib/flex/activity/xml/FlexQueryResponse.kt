/*
 * Top-level response value: three optional text fields plus a required FlexStatements holder.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class FlexQueryResponse(
    val queryName: String?,
    val type: String?,
    val message: String?,
    val flexStatements: FlexStatements
)
