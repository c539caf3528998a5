/*
 * Lists three market phases for internal use.
 */
package com.weldenor.trading.lot.business.strategy

internal enum class MarketPhase {
    PRE,
    RTH,
    CLOSED
}
