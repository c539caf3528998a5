package com.weldenor.trading.lot.app.view.account

import com.weldenor.trading.lot.business.entity.AccountDB
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleStringProperty

/**
 * Per-row view model for the accounts table. Wraps an [AccountDB]
 * and exposes observable JavaFX properties for the table columns.
 */
class AccountRow(
    val db: AccountDB,
    tradeCount: Int = 0,
) {
    /**
     * Each property is filled once from db at construction. After db changes, call refresh() to
     * push the new values into the table cells.
     */
    val nameProperty        = SimpleStringProperty(db.name)
    /**
     * A null account number or description is shown as an empty string.
     */
    val accountNbrProperty         = SimpleStringProperty(db.getAccountNbr() ?: "")
    val baseCurrentProperty = SimpleStringProperty(db.baseCurrency)
    val descriptionProperty        = SimpleStringProperty(db.getDescription() ?: "")
    /**
     * The trade count comes only from the constructor, and refresh() does not update it.
     */
    val tradeCountProperty         = SimpleIntegerProperty(tradeCount)

    /** Re-reads the displayed values from [db]. */
    fun refresh() {
        nameProperty.set(db.name)
        accountNbrProperty.set(db.getAccountNbr())
        baseCurrentProperty.set(db.baseCurrency)
        descriptionProperty.set(db.getDescription() ?: "")
    }
}
