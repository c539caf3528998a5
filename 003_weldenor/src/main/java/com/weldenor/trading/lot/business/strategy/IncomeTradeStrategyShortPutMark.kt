/*
 * Gives the short put's mark from the market through markOf, passing a null result straight
 * through.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.Market

internal suspend fun IncomeTradeStrategy.shortPutMark(market: Market, shortPut: Option): Double? =
    markOf(market, shortPut)
