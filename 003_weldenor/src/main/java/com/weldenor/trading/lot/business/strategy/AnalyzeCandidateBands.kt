/*
 * Looks up the call band and the put band concurrently via PreEarningsScanner.findBand against one
 * market and returns them as a pair, calls first; either band may be null.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.Market

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun analyzeCandidateBands(
    otmCalls: List<Option>,
    underlyingMarket: Market,
    otmPuts: List<Option>,
): Pair<List<QuotedOption>?, List<QuotedOption>?> = coroutineScope {
    // Look up the call and put bands in parallel
    val callsDeferred = async { PreEarningsScanner.findBand(underlyingMarket, otmCalls) }
    val putsDeferred = async { PreEarningsScanner.findBand(underlyingMarket, otmPuts) }

    // A failure in either lookup cancels the other and is rethrown from coroutineScope.
    val callBand = callsDeferred.await()
    val putBand = putsDeferred.await()

    callBand to putBand
}
