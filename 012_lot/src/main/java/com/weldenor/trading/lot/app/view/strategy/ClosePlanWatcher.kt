package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx

/** Asks the user to confirm each close plan on the FX thread. */
internal class ClosePlanWatcher(
    private val view: SmartEntryEquitiesView,
) {
    suspend fun run() {
        // Each plan is confirmed on the FX thread, and the next plan is not taken until this
        // confirmation returns.
        view.ctrl.closePlans.collect { plan -> fx { view.confirmClose(plan) } }
    }
}
