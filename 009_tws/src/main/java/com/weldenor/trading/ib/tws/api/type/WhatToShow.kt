/*
 * Lists the data kinds that can be requested. Each twsLiteral equals the entry's own name, so
 * renaming an entry leaves the sent text unchanged.
 */
package com.weldenor.trading.ib.tws.api.type

enum class WhatToShow(val twsLiteral: String) {
    TRADES("TRADES"),
    MIDPOINT("MIDPOINT"),
    BID("BID"),
    ASK("ASK"),
    BID_ASK("BID_ASK"),
    ADJUSTED_LAST("ADJUSTED_LAST"),
    HISTORICAL_VOLATILITY("HISTORICAL_VOLATILITY"),
    OPTION_IMPLIED_VOLATILITY("OPTION_IMPLIED_VOLATILITY"),
    FEE_RATE("FEE_RATE"),
    YIELD_BID("YIELD_BID"),
    YIELD_ASK("YIELD_ASK"),
    YIELD_BID_ASK("YIELD_BID_ASK"),
    YIELD_LAST("YIELD_LAST"),
    SCHEDULE("SCHEDULE"),
    AGGTRADES("AGGTRADES"),
}
