/*
 * Suspending extension that only delegates to the pane's check method.
 */
package com.weldenor.trading.lot.app.view.strategy

suspend fun EarningsVolaEdgePane.runCheck() = check()
