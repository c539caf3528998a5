package com.weldenor.trading.lot.business.pnl.service

/**
 * Process-wide [PriceFeedProvider].
 *
 * Defaults to [NONE], a `PriceFeedProvider` that
 * always returns `null`.
 */
object PnlPriceFeeds {

    /** A `PriceFeedProvider` that always returns `null`. */
    val NONE: PriceFeedProvider = PriceFeedProvider { null }

    /** Currently active price-feed provider. Defaults to [NONE]. */
    @Volatile
    var provider: PriceFeedProvider = NONE
}
