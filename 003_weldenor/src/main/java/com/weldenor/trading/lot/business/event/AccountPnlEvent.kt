/*
 * An Event holding one account's profit-and-loss figures, where only the daily figure is non-null.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.common.event.Event

data class AccountPnlEvent(
    val accountId: String,
    val dailyPnl: XBigNum,
    val unrealizedPnl: XBigNum?,
    val realizedPnl: XBigNum?,
) : Event
