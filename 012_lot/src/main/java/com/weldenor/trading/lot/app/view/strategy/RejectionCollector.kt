/*
 * Shows each rejection message it receives as its own error dialog.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

object RejectionCollector : FlowCollector<String> {
    override suspend fun emit(value: String) = showRejectionAlert(value)
}
