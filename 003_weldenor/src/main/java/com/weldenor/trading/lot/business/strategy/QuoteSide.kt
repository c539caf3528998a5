package com.weldenor.trading.lot.business.strategy

/** Which side of a two-sided bid/ask quote to take. */
enum class QuoteSide { BID, ASK }
