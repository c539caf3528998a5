package com.weldenor.trading.lot.business.strategy.state

/**
 * Bid and ask are optional because live quotes may be unknown; strike and price are always set.
 */
data class BandStrike(
    val strike: Double,
    val price: Double,
    /**
     * Live bid for denne kontrakten, hvis kjent.
     */
    val bid: Double? = null,
    /**
     * Live ask for denne kontrakten, hvis kjent.
     */
    val ask: Double? = null
)
