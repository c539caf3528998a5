/*
 * Keeps the description label's error pseudo-class in step with the view state's error flag,
 * applying each change through fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class ErrorStateCollector(
    private val view: SmartEntryEquitiesView,
    private val description: Label
) {

    /**
     * Suspends while view.state keeps emitting; error flags true, true, false update the label
     * only twice.
     */
    suspend fun collect() {
        view.state
            .map { it.isError }
            .distinctUntilChanged()
            .collect { isError ->
                fx { description.pseudoClassStateChanged(errorPClass, isError) }
            }
    }
}
