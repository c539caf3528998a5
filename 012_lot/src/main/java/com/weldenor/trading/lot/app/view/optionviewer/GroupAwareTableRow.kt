/*
 * Table row that styles position rows by group and lays out each group header as one wide cell.
 * For a header, layoutChildren stretches the first cell that has text over the full row and hides
 * the other cells.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import javafx.scene.control.TableCell
import javafx.scene.control.TableRow

class GroupAwareTableRow : TableRow<PositionTableRow>() {

    override fun updateItem(item: PositionTableRow?, empty: Boolean) {
        super.updateItem(item, empty)
        // Rows are reused, so classes left from the previous item are removed before new ones are
        // added.
        styleClass.removeAll("group-header-row", "even-in-group", "odd-in-group")
        // Undoes the hiding that layoutChildren does for a header, in case this row held one
        // before.
        childrenUnmodifiable.filterIsInstance<TableCell<*, *>>().forEach { it.isVisible = true }
        when (item) {
            null -> {}
            is PositionTableRow.GroupHeader -> styleClass.add("group-header-row")
            is PositionTableRow.DataRow -> {
                // Index 0 gets even-in-group, 1 odd and 2 even, so the stripes restart in each
                // group.
                if (item.indexInGroup % 2 == 0) {
                    styleClass.add("even-in-group")
                } else {
                    styleClass.add("odd-in-group")
                }
            }
        }
    }

    override fun layoutChildren() {
        val item = this.item
        if (item is PositionTableRow.GroupHeader && !isEmpty) {
            super.layoutChildren()
            val cells = childrenUnmodifiable.filterIsInstance<TableCell<*, *>>()
            // The first cell with text spans the whole header row; the others are hidden.
            val nameCell = cells.firstOrNull { !it.text.isNullOrEmpty() }
            if (nameCell != null) {
                nameCell.resizeRelocate(0.0, 0.0, width, height)
                nameCell.isVisible = true
                cells.filter { it != nameCell }.forEach { it.isVisible = false }
            }
            return
        }
        super.layoutChildren()
    }
}
