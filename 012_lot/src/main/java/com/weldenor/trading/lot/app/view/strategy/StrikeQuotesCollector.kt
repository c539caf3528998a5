/*
 * Maps each upstream strike to a (call quote, put quote) pair and forwards it to the wrapped
 * collector. For each strike, it builds both options for the same stock and expiry, loads their
 * quotes concurrently in the given scope, and emits only after both loads finish.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

class StrikeQuotesCollector(
    private val flowCollector: FlowCollector<Pair<XBigNum, Pair<EarningsVolaEdgePane.QuoteWithIv?, EarningsVolaEdgePane.QuoteWithIv?>>>,
    private val stock: Stock,
    private val exp: LocalDate,
    private val scope: CoroutineScope,
    private val pane: EarningsVolaEdgePane,
    private val market: Market
) : FlowCollector<Any?> {

    // Emits strike to (call quote, put quote); a quote that fails to load becomes null.
    override suspend fun emit(value: Any?) {
        // Any upstream value that is not an XBigNum throws ClassCastException here, which fails
        // the flow.
        val strike = value as XBigNum
        val put = Option(stock, exp, strike, Right.PUT)
        val call = Option(stock, exp, strike, Right.CALL)
        // awaitAll keeps argument order, so index 0 is the call quote and index 1 is the put
        // quote.
        val strikeQuotes = awaitAll(
            scope.async {
                runCatching {
                    pane.quoteWithIv(market = market, contract = call)
                }.getOrNull()
            },
            scope.async {
                runCatching {
                    pane.quoteWithIv(
                        market = market,
                        contract = put
                    )
                }.getOrNull()
            }
        )
        flowCollector.emit(strike to (strikeQuotes[0] to strikeQuotes[1]))
    }
}
