/*
 * A contract variant that identifies a stock by its symbol alone.
 */
package com.weldenor.trading.optionstrat.excel

data class StockContract(
    val symbol: String
) : Contract()
