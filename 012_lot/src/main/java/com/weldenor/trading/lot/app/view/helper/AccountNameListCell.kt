package com.weldenor.trading.lot.app.view.helper

import javafx.scene.control.ListCell

/**
 * Displays account numbers of a [ListView] as names from [AccountManager].
 */
internal class AccountNameListCell : ListCell<AccountNumber>() {
    override fun updateItem(item: AccountNumber?, empty: Boolean) {
        // The super call must run first so the base cell's own item and empty state are set before
        // the name is shown.
        super.updateItem(item, empty)
        showAccountName(item, empty)
    }
}
