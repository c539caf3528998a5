/*
 * Models the rows of an option position table as either a labelled group header or a data row
 * whose JavaFX string properties are filled once from a Position when the row is built.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Position
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty

sealed class PositionTableRow {
    data class GroupHeader(val label: String) : PositionTableRow()

    data class DataRow(val position: Position, val indexInGroup: Int) : PositionTableRow() {
        val selectedProperty = SimpleBooleanProperty(false)
        val assetType = SimpleStringProperty(position.contract.assetType)
        val symbol = SimpleStringProperty(position.contract.humanSymbol)
        /**
         * Positive sizes get an explicit plus sign, so 3 shows as "+3", while zero and negative
         * sizes keep their own text, such as "-2".
         */
        val quantity = SimpleStringProperty(
            if (position.size.compareTo(XBigNum.ZERO) > 0) "+${position.size}" else "${position.size}"
        )
        /**
         * Non-option contracts leave strike, right and expiration empty.
         */
        val strike = SimpleStringProperty((position.contract as? Option)?.strike?.toString() ?: "")
        val right = SimpleStringProperty((position.contract as? Option)?.right?.toString() ?: "")
        val expiration = SimpleStringProperty((position.contract as? Option)?.expiration?.toString() ?: "")
        val avgPrice = SimpleStringProperty(position.averagePrice.toMinScale().toString())
    }
}
