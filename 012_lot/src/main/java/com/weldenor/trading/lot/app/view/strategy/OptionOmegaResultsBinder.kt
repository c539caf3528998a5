package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.collections.ObservableList
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// Mirrors the view state's result list into the table's backing list on the FX thread.
private class OptionOmegaResultsBinder(
    private val owner: OptionOmegaView,
    private val results: ObservableList<BacktestResultRow>,
) {
    /**
     * Suspends until the state flow ends or the calling coroutine is cancelled, so run it in a
     * coroutine scoped to the view.
     */
    suspend fun bind() {
        owner.state
            .map { it.results }
            .distinctUntilChanged()
            .collect { newResults ->
                fx {
                    // setAll replaces the contents in one change, so listeners see a single update
                    // instead of clear-then-add.
                    results.setAll(newResults)
                }
            }
    }
}
