/*
 * Enumerates three kinds of price source: LIVE, DELAYED and CLOSED.
 */
package com.weldenor.trading.common.contract

enum class PriceSource {
    LIVE,
    DELAYED,
    CLOSED
}
