/*
 * Shows one checkbox per order row and passes each change of its checked state, with that row's
 * id, to view.ctrl.setOrderSelected.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.CheckBox
import javafx.scene.control.TableCell

/** Auswahl-Checkbox eines Orders; Aenderungen werden an den Controller gemeldet. */
class OrderSelectCell(private val view: TitanView) : TableCell<TitanView.OrderUI, Boolean>() {
    private val checkBox = CheckBox()

    init {
        // This listener also fires when updateItem changes isSelected, not only on clicks, and
        // then reports the value for the current row item; with no row item nothing is reported.
        checkBox.selectedProperty().addListener { _, _, newValue ->
            val row = tableRow?.item
            if (row != null) view.ctrl.setOrderSelected(row.id, newValue)
        }
    }

    override fun updateItem(item: Boolean?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty || item == null) {
            graphic = null
            return
        }
        checkBox.isSelected = item
        graphic = checkBox
    }
}
