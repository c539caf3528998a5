package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.common.desk.AccountKey
import javafx.scene.control.ComboBox
import kotlinx.coroutines.CoroutineScope
import org.tbee.javafx.scene.layout.MigPane

/**
 * The strategy screens add their account combo box inside their own coroutine scope, so the scope
 * comes from the caller's context instead of a first argument.
 */
context(scope: CoroutineScope)
/**
 * Passes the scope from the caller's context as the helper's first argument. choice, sCc and block
 * go through as given.
 */
fun MigPane.addDeskAccountComboBox(
    choice: AccountChoice,
    sCc: String? = null,
    block: (ComboBox<AccountKey>.() -> Unit)? = null
): ComboBox<AccountKey> = addDeskAccountComboBox(scope, choice, sCc, block)
