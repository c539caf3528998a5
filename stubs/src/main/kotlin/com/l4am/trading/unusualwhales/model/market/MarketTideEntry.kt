// Stand-in for the Unusual Whales API client (com.l4am.trading.unusualwhales), outside code that cannot be had here.
package com.l4am.trading.unusualwhales.model.market

import kotlin.time.Instant

/** One bar of the market tide: net call and net put premium at [timestamp]. */
data class MarketTideEntry(
    val timestamp: Instant,
    val netCallPremium: Double,
    val netPutPremium: Double,
)
