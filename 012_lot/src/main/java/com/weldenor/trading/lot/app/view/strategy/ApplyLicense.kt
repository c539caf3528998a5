/*
 * Switches the controller into licensed or unlicensed mode; only the licensed path subscribes to
 * events and suspends while they are collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update

suspend fun SmartEntryEquitiesController.applyLicense(licensed: Boolean) {
    if (!licensed) {
        state.update {
            it.copy(isLicensed = false, trades = emptyList(), selectedTrade = null)
        }
        return
    }

    state.update {
        it.copy(isLicensed = true)
    }

    val equitiesEvents = EventManager.events
        .onSubscription { initialize() }
        .expandCombinedEvents()

    equitiesEvents.collect(EquitiesCollector(this))
}
