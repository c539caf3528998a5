package com.weldenor.trading.lot.business.account

import com.weldenor.trading.lot.business.conversion.Money

/** One account metric. [original] is always present; [system] may be null. */
data class AccountFigure(
    val original: Money,
    val system: Money?,
)
