/*
 * Immutable Event carrying one account's daily PnL as Money.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.conversion.Money
import com.weldenor.trading.lot.common.event.Event

/**
 * Only accountId and dailyPnl are required; the other three fields may be null.
 */
data class AccountDailyPnlEvent(val accountId: String, val dailyPnl: Money, val dailyPnlSystem: Money?, val unrealizedPnl: XBigNum?, val realizedPnl: XBigNum?): Event
