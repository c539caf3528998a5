package com.weldenor.trading.lot.app.view.strategy

/** Where the [EgsState.positions] list comes from. */
enum class EgsSource {
    /**
     * Positions are read from the live TWS account.
     */
    TWS,
    /**
     * Positions come from the strategy stored in the database.
     */
    DB_STRATEGY,
}
