/*
 * Suspending extension that hands the market and result straight to the pane's checkSetup.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

suspend fun EarningsVolaEdgePane.checkSetupRun(market: Market, result: EarningsResult) = checkSetup(market, result)
