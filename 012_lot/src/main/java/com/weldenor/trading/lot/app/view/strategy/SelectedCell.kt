/*
 * Shows a boolean table column as one reused check box per cell, and sends each change of that box
 * to the view's controller under the row's order id.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.strategy.EquityGrowthSystemView.OrderUI
import javafx.scene.control.CheckBox
import javafx.scene.control.TableCell

class SelectedCell(view : EquityGrowthSystemView) : TableCell<OrderUI, Boolean>() {
    private val checkBox : CheckBox = CheckBox()

    init {
        // Pushes check box changes to the controller for the row's order
        checkBox.selectedProperty().addListener { obs, old, new ->
            val row = tableRow
            if (row != null) {
                val order = row.item as? OrderUI
                if (order != null) {
                    view.ctrl.setOrderSelected(order.id, new)
                }
            }
        }
    }

    override fun updateItem(item : Boolean?, empty : Boolean) {
        super.updateItem(item, empty)
        // Empty rows and null values show no box.
        if (empty || item == null) {
            graphic = null
        } else {
            // Changing the box here also fires the listener, so the controller gets the row's
            // current value back.
            checkBox.isSelected = item
            graphic = checkBox
        }
    }
}
