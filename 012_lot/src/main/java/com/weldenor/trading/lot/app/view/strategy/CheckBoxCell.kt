/*
 * Shows each boolean cell as one reused check box and forwards selection changes to the controller
 * by the row's order id.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.CheckBox
import javafx.scene.control.TableCell

class CheckBoxCell(view: EgsView) : TableCell<EgsView.OrderUI, Boolean>() {
    private val checkBox = CheckBox()

    init {
        // Also fires when updateItem sets isSelected, not only on clicks; rows with no OrderUI
        // item are skipped.
        checkBox.selectedProperty().addListener { _, _, newValue ->
            val orderItem = tableRow?.item as? EgsView.OrderUI
            if (orderItem != null) {
                view.ctrl.setOrderSelected(orderItem.id, newValue)
            }
        }
    }

    override fun updateItem(item: Boolean?, empty: Boolean) {
        super.updateItem(item, empty)
        graphic = if (empty || item == null) {
            null
        } else {
            checkBox.apply { isSelected = item }
        }
    }
}
