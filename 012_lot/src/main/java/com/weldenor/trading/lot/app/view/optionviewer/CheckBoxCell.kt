/*
 * Table cell that shows a check box bound both ways to a data row's selection property, and shows
 * nothing for empty rows or group headers. Each update first drops the previous binding, because
 * JavaFX reuses one cell for different rows.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import javafx.beans.property.SimpleBooleanProperty
import javafx.scene.control.CheckBox
import javafx.scene.control.TableCell

class CheckBoxCell : TableCell<PositionTableRow, Boolean>() {

    private val checkBox = CheckBox()
    private var boundProperty: SimpleBooleanProperty? = null

    init {
        style = "-fx-alignment: center;"
    }

    override fun updateItem(item: Boolean?, empty: Boolean) {
        super.updateItem(item, empty)
        // Unbinding first keeps a reused cell from changing the selection of the row it showed
        // before.
        boundProperty?.let { checkBox.selectedProperty().unbindBidirectional(it) }
        boundProperty = null
        if (empty || tableRow?.item is PositionTableRow.GroupHeader) {
            graphic = null
            return
        }
        val dataRow = tableRow?.item as? PositionTableRow.DataRow ?: run {
            graphic = null
            return
        }
        checkBox.selectedProperty().bindBidirectional(dataRow.selectedProperty)
        boundProperty = dataRow.selectedProperty
        graphic = checkBox
    }
}
