package com.weldenor.trading.lot.app.view.strategy

import javafx.beans.value.ObservableValue
import javafx.scene.control.TableView
import org.tbee.javafx.scene.layout.MigPane

/**
 * The OPEN TRADES list: the hosting [pane], its [table] of [OpenTradeRow]s, and a reload hook.
 *
 * [selectedRow] exposes the table's current selection; [reload] forwards to the supplied
 * reload action.
 */
class OpenTradesSection internal constructor(
    val pane: MigPane,
    val table: TableView<OpenTradeRow>,
    private val reloadAction: () -> Unit,
) {
    /** The currently-selected open-trade row. */
    val selectedRow: ObservableValue<OpenTradeRow>
        get() = table.selectionModel.selectedItemProperty()

    /** Runs the reload action — a thin passthrough. */
    fun reload() = reloadAction()
}
