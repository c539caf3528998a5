/*
 * Looks up quotes for one expiration by building a call and a put at each at-the-money strike and
 * loading a price and IV for both. The strikes are streamed lazily, and firstOrNull stops the flow
 * after the first emitted strike. So only the first strike in atmStrikes is ever loaded. The
 * result pairs the expiration with that strike and its call and put quotes. It pairs the
 * expiration with null only when atmStrikes is empty.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OptionType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate

private class ExpiryStrikeSearch(
    private val expiration: LocalDate,
    private val atmStrikes: List<XBigNum>,
    private val stock: Stock,
    private val pane: EarningsVolaEdgePane,
    private val market: Market,
) {
    /**
     * A load failure for the first strike is rethrown here rather than skipped, so a later strike
     * is never tried.
     */
    suspend fun search(scope: CoroutineScope): Pair<
            LocalDate,
            Pair<XBigNum, Pair<EarningsVolaEdgePane.QuoteWithIv, EarningsVolaEdgePane.QuoteWithIv>>?
            > = expiration to
            atmStrikes.asFlow().map { strike ->
                val call = Option(stock.symbol, expiration, OptionType.CALL, strike)
                val put = Option(stock.symbol, expiration, OptionType.PUT, strike)

                // The call and put loads run one after the other inside this block, and await
                // suspends until both are done.
                val quotes = scope.async {
                    val c = QuoteWithIvLoader(call, market).load()
                    val p = QuoteWithIvLoader(put, market).load()
                    c to p
                }.await()

                // Keeping the strike alongside its quotes lets the caller know which strike was
                // chosen.
                strike to quotes
            }.firstOrNull()
}
