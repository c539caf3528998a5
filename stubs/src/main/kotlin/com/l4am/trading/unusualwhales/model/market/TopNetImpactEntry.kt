// Stand-in for the Unusual Whales API client (com.l4am.trading.unusualwhales), outside code that cannot be had here.
package com.l4am.trading.unusualwhales.model.market

/** A ticker and its net premium of the day. */
data class TopNetImpactEntry(
    val ticker: String,
    val netPremium: Double,
)
