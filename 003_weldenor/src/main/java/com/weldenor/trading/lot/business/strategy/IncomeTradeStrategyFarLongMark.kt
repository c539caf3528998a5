/*
 * Gives the far long option's mark by delegating to markOf on the given market.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.Market

internal suspend fun IncomeTradeStrategy.farLongMark(market: Market, farLong: Option): Double? =
    markOf(market, farLong)
