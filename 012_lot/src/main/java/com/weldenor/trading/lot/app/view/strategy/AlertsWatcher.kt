/*
 * Suspends while collecting the view controller's alerts flow, handing every alert to
 * OrderRejectedAlertCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.CoroutineScope

internal class AlertsWatcher(
    private val view: ZeroDTEClosingPutView
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        view.ctrl.alerts.collect(OrderRejectedAlertCollector)
    }
}
