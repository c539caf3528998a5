/*
 * Fetches the current bid and ask for a contract by subscribing to TWS market data and reading
 * price ticks until both sides are known or the time limit runs out. The contract is first turned
 * into a TWS contract through the manager. The result is a (bid, ask) pair in which either side
 * may be null.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.price.ch.toSingleContractTickData
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.timeout

class BidAskPriceFetcher(
    private val timestamp: Instant?,
    private val contract: Contract,
    private val manager: TwsContractManager,
    private val timeout: Duration,
) {
    suspend operator fun invoke(con: TwsConnection): Pair<Price?, Price?> {
        // Historical quotes are rejected: a non-null timestamp throws IllegalStateException
        // through error().
        if (timestamp != null) {
            error("not yet implemented")
        }

        var bid: Price? = null
        var ask: Price? = null

        // Combos are built with createTwsContract, and every other contract is resolved with
        // fetchContractDetails.
        val twsContract = when (contract) {
            is Combo -> manager.createTwsContract(contract)
            else -> manager.fetchContractDetails(contract)
        }

        val flow = try {
            con.marketData(twsContract)
        } catch (e: TimeoutCancellationException) {
            return bid to ask
        }

        // A timeout returns whatever bid/ask was seen so far
        try {
            // The timeout also bounds the whole fetch, so a steady stream of only bids still ends
            // when it expires.
            withTimeout(timeout) { flow
                .toSingleContractTickData(contract)
                .filterIsInstance<ITickType>()
                .filter { it.type == IPriceType.BID || it.type == IPriceType.ASK }
                .timeout(timeout)
                .onEach {
                    // Each tick overwrites only its own side, so the latest value wins. For
                    // example, bid 10, then bid 11, then ask 12 gives (11, 12).
                    if (it.type == IPriceType.BID) {
                        bid = it.price
                    }

                    if (it.type == IPriceType.ASK) {
                        ask = it.price
                    }
                }
                .first { bid != null && ask != null } }
        } catch (e: TimeoutCancellationException) {
            return bid to ask
        }

        // Reached when first() sees both sides set, so neither value is null here.
        return bid to ask
    }
}
