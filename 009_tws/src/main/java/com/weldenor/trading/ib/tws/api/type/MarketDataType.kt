package com.weldenor.trading.ib.tws.api.type

/**
 * Type of market data to retrieve.
 *
 * @property id TWS API ID
 */
enum class MarketDataType(val id: Int) {
    LIVE(id = 1),
    FROZEN(id = 2),
    DELAYED(id = 3),
    DELAYED_FROZEN(id = 4),
    ;

    companion object {
        /**
         * Throws NoSuchElementException for an id outside 1..4 rather than returning a default.
         */
        fun getById(id: Int): MarketDataType = entries.first { it.id == id }
    }
}
