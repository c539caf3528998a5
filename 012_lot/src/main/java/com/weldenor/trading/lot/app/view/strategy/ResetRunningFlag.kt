/*
 * Suspending extension that sets the pane's running property back to false.
 */
package com.weldenor.trading.lot.app.view.strategy

suspend fun EarningsVolaEdgePane.resetRunningFlag() =
        runningProperty.setValue(false)
