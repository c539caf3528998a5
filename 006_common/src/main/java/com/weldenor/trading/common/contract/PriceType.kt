/*
 * Enumerates four price kinds: bid, ask, fair and mid.
 */
package com.weldenor.trading.common.contract

enum class PriceType { BID, ASK, FAIR, MID }
