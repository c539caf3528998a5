/*
 * Suspending extension passing the market and result unchanged to the pane's
 * searchATMCalendarLegs.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

suspend fun EarningsVolaEdgePane.searchAtmLegsRun(market: Market, result: EarningsResult) = searchATMCalendarLegs(market, result)
