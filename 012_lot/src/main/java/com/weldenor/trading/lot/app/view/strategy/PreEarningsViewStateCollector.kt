/*
 * Applies each UiState to the pre-earnings view. It first maps the candidates to rows, then,
 * inside the fx block, updates the result list, the table selection, both strike lists and both
 * combo values. Each write is skipped when the view already holds an equal value, or the identical
 * row for the selection. syncingFromState stays true for the whole update.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx
import kotlinx.coroutines.flow.FlowCollector

internal class PreEarningsViewStateCollector(private val view: PreEarningsView) :
    FlowCollector<PreEarningsController.UiState> {
    override suspend fun emit(ui: PreEarningsController.UiState) {
        // Rows are built before entering the fx block, using the view's own toRow mapping.
        val rows = ui.scan.candidates.map(view::toRow)
        fx {
            // Marks the controls as being updated from state rather than by the user
            view.syncingFromState = true
            // The finally block resets the flag even when an update throws.
            try {
                // List equality is checked first, so unchanged content does not trigger setAll.
                if (view.results != rows) {
                    view.results.setAll(rows)
                }
                // This is null when no ticker is selected or the selected ticker has no row.
                val targetRow = view.results.firstOrNull { it.candidate.ticker == ui.selectedTicker }
                // The identity check avoids re-selecting a row that is already selected.
                if (view.resultTable.selectionModel.selectedItem !== targetRow) {
                    if (targetRow != null) {
                        view.resultTable.selectionModel.select(targetRow)
                    } else {
                        view.resultTable.selectionModel.clearSelection()
                    }
                }
                // With no selected candidate, both strike lists become empty.
                val puts = ui.selectedCandidate?.bandPuts.orEmpty()
                val calls = ui.selectedCandidate?.bandCalls.orEmpty()
                if (view.builderPutStrikes != puts) view.builderPutStrikes.setAll(puts)
                if (view.builderCallStrikes != calls) view.builderCallStrikes.setAll(calls)
                // Combo values are written only on change, including changes to null.
                if (view.builderPutCombo.value != ui.putStrike) view.builderPutCombo.value = ui.putStrike
                if (view.builderCallCombo.value != ui.callStrike) view.builderCallCombo.value = ui.callStrike
            } finally {
                view.syncingFromState = false
            }
        }
    }
}
