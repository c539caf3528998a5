package com.weldenor.trading.common.contract

/** Which price a market price is: the mid of bid and ask, the mark, the last trade or the last close. */
enum class PriceBasis { MID, MARK, LAST, CLOSE }
