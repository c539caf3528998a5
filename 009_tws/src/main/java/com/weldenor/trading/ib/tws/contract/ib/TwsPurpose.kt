/*
 * Enumerates three purposes: market data, contracts, and order positions.
 */
package com.weldenor.trading.ib.tws.contract.ib

enum class TwsPurpose {
    MARKET_DATA,
    CONTRACTS,
    ORDER_POSITIONS,
    ;
}
