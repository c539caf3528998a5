package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Selection
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.lot.util.coroutine.toProperty
import javafx.collections.FXCollections
import javafx.scene.control.ComboBox
import javafx.scene.control.Labeled
import javafx.scene.control.TableColumn
import javafx.util.Callback
import javafx.util.StringConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * Combo box over the connection's account strings, each rendered by its
 * [AccountManager.displayName].
 */
fun MigPane.addAccountComboBox(
    sCc: String? = null,
    block: (ComboBox<String>.() -> Unit)? = null
): ComboBox<String> = addComboBox(ConnectionManager.accounts, sCc) {
    buttonCell = AccountNameListCell()
    cellFactory = Callback { AccountNameListCell() }
    converter = object : StringConverter<String>() {
        override fun toString(value: String?): String? =
            value?.let { AccountManager.displayName(it) }

        // Editing text yields that text as the account string, with no reverse lookup from a
        // display name.
        override fun fromString(string: String): String = string
    }
    block?.invoke(this)
}

/**
 * Combo box over a desk's accounts, driven by a [Selection]. The items follow
 * the selection's key flow (sorted by login), picking an item calls
 * [Selection.select], and the value tracks the selection's chosen key. Each
 * [AccountKey] is rendered by its [AccountManager.displayName].
 */
fun MigPane.addDeskAccountComboBox(
    scope: CoroutineScope,
    selection: Selection<AccountKey, Desk>,
    sCc: String? = null,
    block: (ComboBox<AccountKey>.() -> Unit)? = null
): ComboBox<AccountKey> {
    val items = FXCollections.observableArrayList<AccountKey>()
    // Each emission replaces the whole list on the FX thread, because the observable list backs
    // the combo and must not change from the collector's thread.
    scope.launch { selection.keys.collect { refs -> fx { items.setAll(refs.sortedBy { it.value }) } } }
    // Picks from the combo go to Selection.select, while the selection's chosen key flows back
    // into the property.
    val selected = with(scope) { selection.chosen.toProperty { selection.select(it) } }
    return addComboBox(items, sCc) {
        converter = object : StringConverter<AccountKey>() {
            override fun toString(value: AccountKey?): String? =
                value?.let { AccountManager.displayName(it.value) }

            // Typed text becomes a key directly, so a typed display name gives a key holding that
            // name.
            override fun fromString(string: String): AccountKey = AccountKey(string)
        }
        // Bidirectional, so a key chosen elsewhere updates the combo and a pick here reaches the
        // selection.
        valueProperty().bindBidirectional(selected)
        block?.invoke(this)
    }
}

/**
 * [AccountChoice] overload: the items follow [AccountChoice.keys], picks
 * route through [AccountChoice.select], and the combo stays disabled while
 * [AccountChoice.ready] is false.
 */
fun MigPane.addDeskAccountComboBox(
    scope: CoroutineScope,
    choice: AccountChoice,
    sCc: String? = null,
    block: (ComboBox<AccountKey>.() -> Unit)? = null
): ComboBox<AccountKey> {
    val items = FXCollections.observableArrayList<AccountKey>()
    // Unlike the Selection overload, the keys are shown in the order the choice emits them,
    // unsorted.
    scope.launch { choice.keys.collect { refs -> fx { items.setAll(refs) } } }
    val selected = with(scope) { choice.chosen.toProperty { choice.select(it) } }
    // Inverted so the combo is disabled while the choice is not ready.
    val notReady = with(scope) { choice.ready.map { !it }.toProperty() }
    return addComboBox(items, sCc) {
        converter = object : StringConverter<AccountKey>() {
            override fun toString(value: AccountKey?): String? =
                value?.let { AccountManager.displayName(it.value) }

            override fun fromString(string: String): AccountKey = AccountKey(string)
        }
        valueProperty().bindBidirectional(selected)
        disableProperty().bind(notReady)
        block?.invoke(this)
    }
}

/**
 * Shows account logins in a string column by their
 * [AccountManager.displayName]: installs a cell factory of
 * [AccountNameTableCell] and sorts case-insensitively by the same resolved
 * name, so the visible order matches the visible names.
 */
fun <S> TableColumn<S, String>.showAccountName() {
    cellFactory = Callback { AccountNameTableCell() }
    // Sorts by the resolved name, not the raw login, so the order matches the text the cells show.
    comparator = Comparator { a, b ->
        String.CASE_INSENSITIVE_ORDER.compare(AccountManager.displayName(a), AccountManager.displayName(b))
    }
}

/** Binds the text to the account's resolved name, or clears it for an empty cell. */
internal fun Labeled.showAccountName(item: String?, empty: Boolean) {
    // A reused cell may still be bound to a previous account's label; a bound text property cannot
    // be set, so the binding is dropped before either branch.
    textProperty().unbind()
    // Empty cells and null items get no binding, so they show nothing instead of a stale name.
    if (!empty && item != null) textProperty().bind(AccountNames.label(item)) else text = null
}
