/*
 * Copies each bid/ask quote for one combo into a shared state flow until the feed fails, then
 * raises a shared failure flag.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.BidAsk
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.desk.Desk
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Kollabiert den Combo-Quote-Stream in [latest]. Bei Ausfall des Streams wird
 * [feedFailed] gesetzt, sodass der Desk neu aufgelöst wird.
 */
internal class ComboQuoteStream(
    private val desk: Desk,
    private val combo: Combo,
    private val feedFailed: MutableStateFlow<Boolean>,
    private val latest: MutableStateFlow<BidAsk>,
) {
    suspend fun run() {
        try {
            // Collection runs until the flow completes or throws; a normal completion returns
            // without setting feedFailed.
            desk.prices.getBidAskFlow(combo).collect(
                LatestBidAskCollector(latest)
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of counting as a feed failure.
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "SPX Iron Condor: Combo-Quote-Stream abgebrochen — Desk wird neu aufgelöst" }
            // Any other exception is logged and swallowed, and run returns normally.
            feedFailed.value = true
        }
    }
}
