/*
 * Shows trading accounts in a sortable, multi-select table with buttons to create, edit and delete
 * them, and keeps that table in step with account events. On start the view subscribes to
 * EventManager.events and loads every account together with its distinct trade count. After that
 * it changes single rows in place as events arrive instead of reloading. Create, edit and delete
 * take their input from modal dialogs on the calling thread, then write through Ebean's DB on
 * Dispatchers.IO inside collectEvents, raising the matching account event. dispose cancels the
 * view's scope, which stops the event collection and any write still pending.
 */
package com.weldenor.trading.lot.app.view.account

import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QExecutionDB
import com.weldenor.trading.lot.business.event.AccountCreatedEvent
import com.weldenor.trading.lot.business.event.AccountDeletedEvent
import com.weldenor.trading.lot.business.event.AccountUpdatedEvent
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.CombinedEvent
import com.weldenor.trading.lot.common.event.Event
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.util.coroutine.fx
import io.ebean.DB
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.util.Callback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tbee.javafx.scene.layout.MigPane

/**
 * The layout has one column and four rows (heading, separator, button bar, table), and only the
 * table row grows. The SupervisorJob keeps one failed launch, such as a rejected save, from
 * cancelling the event collector or the other launches.
 */
class AccountsView : MigPane("fill, wrap 1", "[grow, fill]", "[][][][grow, fill]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {

    /**
     * Backing list of the table, replaced by refreshData and patched row by row by onEvent.
     */
    private val accounts = FXCollections.observableArrayList<AccountRow>()

    private val tableView: TableView<AccountRow>
    private lateinit var editButton: Button
    private lateinit var deleteButton: Button

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        addLabel {
            styleClass.add("heading1")
            i18nText("accounts.heading")
        }

        addSeparator("growx")

        addMigPane("ins 0", "[]8[]8[]push", "[]", "growx") {
            addButton {
                i18nText("accounts.new.button")
                styleClass.add("btn-primary")
                setOnAction { showAccountDialog(null) }
            }
            editButton = addButton {
                i18nText("accounts.edit.button")
                styleClass.add("btn-ghost")
                // Edits only selectedItem, even when several rows are selected.
                setOnAction { tableView.selectionModel.selectedItem?.let { showAccountDialog(it) } }
            }
            deleteButton = addButton {
                i18nText("accounts.delete.button")
                styleClass.add("btn-ghost")
                setOnAction { deleteSelected() }
            }
        }

        // The table is given the accounts list itself, so every change made to accounts shows up
        // in it.
        tableView = addTableView<AccountRow>(accounts, "grow") {
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS

            placeholder = Label().apply {
                textProperty().bind(accountText("accounts.empty.placeholder"))
            }
            selectionModel.selectionMode = SelectionMode.MULTIPLE

            addColumn(null, { it.value.nameProperty }, null) {
                textProperty().bind(accountText("accounts.name.column"))
                sortType = TableColumn.SortType.ASCENDING
            }

            addColumn(null, { it.value.accountNbrProperty }, null) {
                textProperty().bind(accountText("accounts.accountNbr.column"))
            }

            addColumn(null, { it.value.baseCurrentProperty }, null) {
                textProperty().bind(accountText("accounts.baseCurrency.column"))
            }

            addColumn(null, { it.value.descriptionProperty }, null) {
                textProperty().bind(accountText("accounts.description.column"))
            }

            addColumn(null, { it.value.tradeCountProperty }, null) {
                textProperty().bind(accountText("accounts.tradeCount.column"))
                style = "-fx-alignment: center-right;"
            }

            // Makes the name column, which is ascending, the initial sort key, so the
            // tableView.sort() calls below keep rows ordered by name.
            sortOrder.add(columns.first())
        }

        // Edit and Delete stay disabled until at least one row is selected.
        editButton.disableProperty().bind(tableView.selectionModel.selectedItemProperty().isNull)
        deleteButton.disableProperty().bind(tableView.selectionModel.selectedItemProperty().isNull)

        launch {
            // onSubscription runs the full load only once the collector is subscribed, so an event
            // emitted while the load is running is still delivered afterwards.
            EventManager.events.onSubscription { refreshData() }.collect { event ->
                onEvent(event)
            }
        }
    }

    private fun deleteSelected() {
        // The selection is copied before the modal alert opens, so the rows deleted are the ones
        // counted in the confirmation text.
        val selected = tableView.selectionModel.selectedItems.toList()
        if (selected.isEmpty()) return

        val alert = Alert(Alert.AlertType.CONFIRMATION).apply {
            // Reads scene.window, so this needs the view to be attached to a shown scene.
            initOwner(scene.window)
            title = accountString("accounts.deleteConfirm.title")
            headerText = null
            contentText = accountFormat("accounts.deleteConfirm.content", selected.size)
        }
        alert.applyLotStyle()

        val result = alert.showAndWait()
        if (result.orElse(null) == ButtonType.OK) {
            // Closing the alert or pressing Cancel deletes nothing. Each row is deleted on its own
            // and gets its own AccountDeletedEvent.
            launch(Dispatchers.IO) {
                collectEvents {
                    selected.forEach { row ->
                        DB.delete(row.db)
                        event(AccountDeletedEvent(row.db))
                    }
                }
            }
        }
    }

    /**
     * A null existing opens the dialog in create mode with empty fields. Otherwise the fields
     * start from the row's current values and the saved result is written back onto that row's db
     * entity.
     */
    private fun showAccountDialog(existing: AccountRow?) {
        val dialog = Dialog<AccountDialogResult?>().apply {
            initOwner(scene.window)
            title = accountString(if (existing != null) "accounts.dialog.editTitle" else "accounts.dialog.newTitle")
            headerText = null
            dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        }

        val nameField = TextField(existing?.nameProperty?.get() ?: "").apply {
            promptText = accountString("accounts.name.prompt")
        }
        val accountNbrField = TextField(existing?.accountNbrProperty?.get() ?: "").apply {
            promptText = accountString("accounts.accountNbr.prompt")
        }
        val baseCurrencyField = TextField(existing?.baseCurrentProperty?.get() ?: "").apply {
            promptText = accountString("accounts.baseCurrency.prompt")
        }
        val descField = TextField(existing?.descriptionProperty?.get() ?: "").apply {
            promptText = accountString("accounts.description.prompt")
        }

        val okButton = dialog.dialogPane.lookupButton(ButtonType.OK)
        // OK is enabled only when name and base currency are both non-blank. Account number and
        // description are optional, so they need no listener.
        okButton.isDisable = nameField.text.isBlank() || baseCurrencyField.text.isBlank()

        nameField.textProperty().addListener { _, _, _ ->
            okButton.isDisable = nameField.text.isBlank() || baseCurrencyField.text.isBlank()
        }
        baseCurrencyField.textProperty().addListener { _, _, _ ->
            okButton.isDisable = nameField.text.isBlank() || baseCurrencyField.text.isBlank()
        }

        val pane = MigPane("ins 10", "[][grow]", "[]8[]")
        pane.add(Label(accountString("accounts.name.label")))
        pane.add(nameField, "growx, wrap")
        pane.add(Label(accountString("accounts.baseCurrency.label")))
        pane.add(baseCurrencyField, "growx, wrap")
        pane.add(Label(accountString("accounts.accountNbr.label")))
        pane.add(accountNbrField, "growx, wrap")
        pane.add(Label(accountString("accounts.description.label")))
        pane.add(descField, "growx, wrap")

        dialog.dialogPane.content = pane
        // Any button other than OK yields null. Values are trimmed, and a blank optional field
        // becomes null, so "  " for the description is saved as null and not as an empty string.
        dialog.resultConverter = Callback<ButtonType, AccountDialogResult?> { b ->
            if (b == ButtonType.OK) {
                AccountDialogResult(
                    name = nameField.text.trim(),
                    baseCurrency = baseCurrencyField.text.trim(),
                    accountNbr = accountNbrField.text.trim().takeIf { it.isNotBlank() },
                    description = descField.text.trim().takeIf { it.isNotBlank() },
                )
            } else null
        }

        val result = dialog.showAndWait()
        // An empty result means the user cancelled, and nothing is saved.
        result.ifPresent { r ->
            if (existing != null) {
                launch(Dispatchers.IO) {
                    collectEvents {
                        // The existing entity is mutated and saved off the FX thread. The row
                        // itself picks up the new values only when onEvent handles the
                        // AccountUpdatedEvent and calls refresh.
                        existing.db.apply {
                            setName(r.name)
                            setBaseCurrency(r.baseCurrency)
                            setAccountNbr(r.accountNbr)
                            setDescription(r.description)
                        }
                        DB.save(existing.db)
                        // The second argument names the four properties that the dialog may have
                        // changed.
                        event(AccountUpdatedEvent(existing.db, arrayOf("name", "baseCurrency", "accountNbr", "description")))
                    }
                }
            } else {
                launch(Dispatchers.IO) {
                    collectEvents {
                        val account = AccountDB().apply {
                            setName(r.name)
                            setBaseCurrency(r.baseCurrency)
                            setAccountNbr(r.accountNbr)
                            setDescription(r.description)
                        }
                        DB.save(account)
                        event(AccountCreatedEvent(account))
                    }
                }
            }
        }
    }

    private suspend fun refreshData() {
        // Example: if an account has executions e1 and e2 on trade T1, e3 on trade T2 and e4 with
        // no trade, e4 is dropped by mapNotNull and {T1, T2} leaves a count of 2. Executions with
        // no account are filtered out first, and an account with no executions gets 0 through the
        // elvis below.
        val data = withContext(Dispatchers.IO) {
            // Count trades per account: execution → trade (one trade may span multiple executions).
            val executionsByAccount = QExecutionDB()
                .select("account")
                .account.fetch()
                .findList()
                .filter { it.getAccount() != null }
                .groupBy { it.getAccount()!!.getUuid() }
                .mapValues { (_, execs) -> execs.mapNotNull { it.getTrade()?.getUuid() }.distinct().size }

            QAccountDB().findList().map { account ->
                AccountRow(account, executionsByAccount[account.getUuid()] ?: 0)
            }
        }

        fx {
            // setAll replaces every row at once, and sort() then reapplies the name order to the
            // new contents.
            accounts.setAll(data)
            tableView.sort()
        }
    }

    private suspend fun onEvent(event: Event) {
        // A CombinedEvent is unpacked recursively, so nested combinations are handled too. Any
        // other event type is ignored.
        when (event) {
            is CombinedEvent -> event.events.forEach { onEvent(it) }
            is AccountCreatedEvent -> {
                // Built with the one-argument constructor, unlike the rows from refreshData, which
                // get a trade count.
                val row = AccountRow(event.account)
                fx { accounts.add(row); tableView.sort() }
            }
            is AccountUpdatedEvent -> fx {
                // The row is matched by UUID rather than by identity. An update for an account
                // that is not listed is ignored.
                accounts.find { it.db.getUuid() == event.account.getUuid() }?.refresh()
                tableView.sort()
            }
            is AccountDeletedEvent -> fx {
                // No resort is needed, because removing rows leaves the remaining rows in order.
                accounts.removeIf { it.db.getUuid() == event.account.getUuid() }
            }
        }
    }

    override fun dispose() {
        // Cancelling the scope ends the event collection and any launched save or delete that has
        // not finished.
        cancel()
    }

    /**
     * The values read from the account dialog. Name and base currency are required, and a null for
     * accountNbr or description means the field was left blank.
     */
    private data class AccountDialogResult(
        val name: String,
        val baseCurrency: String,
        val accountNbr: String?,
        val description: String?,
    )
}
