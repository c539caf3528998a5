/*
 * Switches the controller to the TWS source whenever the insider licence flag is false.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.StateFlow

suspend fun EquityGrowthSystemView.watchInsider(insiderLicensed: StateFlow<Boolean>) =
    insiderLicensed.collect(SourceReset(this))
