package com.weldenor.trading.lot.app.view.helper

import javafx.scene.control.TableCell

/**
 * Displays account numbers of a [TableView] as names from [AccountManager].
 */
internal class AccountNameTableCell<S> : TableCell<S, AccountNumber>() {
    override fun updateItem(item: AccountNumber?, empty: Boolean) {
        // As in the list cell, the base update has to run before the name is applied to this cell.
        super.updateItem(item, empty)
        showAccountName(item, empty)
    }
}
