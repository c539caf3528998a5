/*
 * Shows every strategy in a sortable, multi-select table and lets the user create, edit and delete
 * strategies through modal dialogs. Each command runs on the IO dispatcher. The table's backing
 * list `strategies` is loaded once by refreshData when the event subscription starts. After that,
 * onEvent patches it from strategy events, so commands never touch the list themselves. List
 * changes are wrapped in fx, and all coroutines live in the view's own scope, which dispose
 * cancels. Deleting strategies that still own trades first moves those trades to a strategy the
 * user picks.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.cmd.CreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.DeleteStrategyCmd
import com.weldenor.trading.lot.business.cmd.EditStrategyCmd
import com.weldenor.trading.lot.business.cmd.UpdateTradeCmd
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.event.StrategyCreated
import com.weldenor.trading.lot.business.event.StrategyDeletedEvent
import com.weldenor.trading.lot.business.event.StrategyUpdatedEvent
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.CombinedEvent
import com.weldenor.trading.lot.common.event.Event
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.optional.optional
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.beans.binding.Bindings
import javafx.collections.FXCollections
import javafx.event.EventHandler
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.control.TextInputDialog
import javafx.util.Callback
import javafx.util.StringConverter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.onSubscription

import org.tbee.javafx.scene.layout.MigPane

/** Strategien-Verwaltung: anlegen, bearbeiten, löschen, per Strategie-Events live synchron gehalten. */
class StrategiesView : MigPane("fill, wrap 1", "[grow, fill]", "[][][][grow, fill]"),
                       CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
                       CloseableView
{
    // Backing list of the table, holding one StrategyRow per strategy; rows are matched by
    // db.uuid. refreshData and onEvent change it only inside fx blocks.
    private val strategies = FXCollections.observableArrayList<StrategyRow>()

    private val tableView: TableView<StrategyRow>
    // These are assigned inside the button-row builder lambda, which a val property cannot be, so
    // they are lateinit; both must be set before the disable bindings further down in init.
    private lateinit var editButton: Button
    private lateinit var deleteButton: Button

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        addLabel {
            i18nText("strategies.title.heading")
            styleClass += "heading1"
        }

        addSeparator("growx")

        addMigPane("ins 0", "[]8[]8[]push", "[]", "growx") {
            addButton {
                i18nText("strategies.newStrategy.button")
                styleClass += "btn-primary"
                onAction = EventHandler { createStrategy() }
            }

            editButton = addButton {
                i18nText("strategies.edit.button")
                styleClass += "btn-ghost"
                onAction = EventHandler { editSelected() }
            }

            deleteButton = addButton {
                i18nText("strategies.delete.button")
                styleClass += "btn-ghost"
                onAction = EventHandler { deleteSelected() }
            }
        }

        tableView = addTableView(strategies, "grow") {
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS

            placeholder = javafx.scene.control.Label().apply {
                i18nText("strategies.noStrategiesPlaceholder.label")
            }

            // Multiple selection serves deleteSelected, which handles all selected rows;
            // editSelected only takes the selection model's single selectedItem.
            selectionModel.selectionMode = SelectionMode.MULTIPLE

            addColumn(
                cellValueFactory = { it.value.nameProperty }
            ) {
                textProperty().bind(strategyText("strategies.name.column"))
                sortType = TableColumn.SortType.ASCENDING
            }

            addColumn(
                cellValueFactory = { it.value.tradeCountProperty }
            ) {
                textProperty().bind(strategyText("strategies.tradeCount.column"))
                style = "-fx-alignment: center-right;"
            }

            addColumn(
                cellValueFactory = { it.value.archivedProperty },
                cellFactory = {
                    object : TableCell<StrategyRow, Boolean>() {
                        override fun updateItem(item: Boolean?, empty: Boolean) {
                            super.updateItem(item, empty)

                            // Cells are reused, so false, empty or null items must reset the text
                            // to null or a recycled cell would keep showing the archived label.
                            text = if (!empty && item == true) strategyString("strategies.archived.value") else null
                        }
                    }
                }
            ) {
                textProperty().bind(strategyText("strategies.archived.column"))
            }

            // Making the name column the sort column means every later tableView.sort() call
            // orders rows by name, ascending.
            sortOrder += columns.first()
        }

        // selectedItem is null only when nothing is selected, so both buttons stay enabled for any
        // non-empty selection, including several rows.
        editButton.disableProperty().bind(tableView.selectionModel.selectedItemProperty().isNull())
        deleteButton.disableProperty().bind(tableView.selectionModel.selectedItemProperty().isNull())

        // onSubscription runs refreshData after the collector is registered on the shared flow, so
        // strategy events emitted while the initial load is running still reach onEvent. The
        // collection lasts until the scope is cancelled.
        launch {
            EventManager.events
                .onSubscription { refreshData() }
                .collect { event -> onEvent(event) }
        }
    }

    // The dialog opens prefilled with "Neue Strategie". Cancel yields an empty Optional and blank
    // input is ignored; the name is passed untrimmed. The new row appears only when the
    // StrategyCreated event arrives.
    private fun createStrategy() {
        TextInputDialog("Neue Strategie").apply {
            initOwner(scene.window)
            this.title = strategyString("strategies.newStrategyDialog.title")
            headerText = null
            contentText = strategyString("strategies.newStrategyDialog.name")

            applyLotStyle()

            showAndWait().ifPresent { name ->
                if (name.isNotBlank()) {
                    launch(Dispatchers.IO) {
                        CreateStrategyCmd(name).execute()
                    }
                }
            }
        }
    }

    // Does nothing without a selection. The dialog edits copies of the row's current name and
    // archived flag, so the row itself is untouched until the command's update event triggers
    // refresh.
    private fun editSelected() {
        val row = tableView.selectionModel.selectedItem ?: return

        val nameField = TextField(row.nameProperty.get())
        val archivedBox = CheckBox().apply {
            i18nText("strategies.editDialog.archived")
            isSelected = row.archivedProperty.get()
        }

        Dialog<Pair<String, Boolean>>().apply {
            initOwner(scene.window)
            title = strategyString("strategies.editDialog.title")
            headerText = null

            dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
            // OK stays disabled while the name is blank, so a confirmed result always has a
            // non-blank name.
            dialogPane.lookupButton(ButtonType.OK).disableProperty().bind(
                Bindings.createBooleanBinding({ nameField.text.isNullOrBlank() }, nameField.textProperty())
            )

            dialogPane.content = MigPane("ins 10, wrap 2", "[][grow, 300lp]").apply {
                addLabel { i18nText("strategies.editDialog.name") }
                add(nameField, "growx")
                add(archivedBox, "skip 1")
            }

            // The name is trimmed here, e.g. "  Swing  " becomes "Swing". Any button other than OK
            // returns null, which showAndWait turns into an empty Optional.
            resultConverter = Callback { button ->
                if (button == ButtonType.OK) Pair(nameField.text.trim(), archivedBox.isSelected) else null
            }

            applyLotStyle()
            onShown = EventHandler { nameField.requestFocus() }

            // Both name and archived are sent wrapped in optional even if the user changed
            // neither.
            showAndWait().ifPresent { result ->
                launch(Dispatchers.IO) {
                    EditStrategyCmd(
                        strategy    = row.db,
                        name        = result.first.optional(),
                        archived    = result.second.optional()
                    ).execute()
                }
            }
        }
    }

    private fun deleteSelected() {
        // The selection is copied because it is live and shrinks as deleted rows leave the table.
        val rows = tableView.selectionModel.selectedItems.toList()
        if (rows.isEmpty()) return

        // Counts trades across all selected strategies together; for example, two strategies with
        // 3 and 0 trades give 3, which leads to the move dialog instead of the plain confirmation.
        val tradeCount = QTradeDB().strategy.uuid.isIn(rows.map { it.db.uuid }).findCount()

        if (tradeCount == 0) {
            Alert(Alert.AlertType.CONFIRMATION).apply {
                initOwner(scene.window)
                this.title = strategyString("strategies.deleteDialog.title")
                headerText = null
                contentText = strategyFormat("strategies.dialog.deleteConfirm", rows.size)

                applyLotStyle()

                // Closing the alert without a button yields an empty Optional, and orElse(null)
                // turns that into a non-OK result.
                if (showAndWait().orElse(null) == ButtonType.OK) {
                    launch(Dispatchers.IO) {
                        rows.forEach { DeleteStrategyCmd(it.db).execute() }
                    }
                }
            }
        } else {
            // Possible targets are all strategies not being deleted, compared by uuid and sorted
            // by name; deleting A and B out of A, B and C leaves only C.
            val targets = strategies
                .filterNot { row -> rows.any { it.db.uuid == row.db.uuid } }
                .sortedBy { it.nameProperty.get() }

            val targetBox = ComboBox(FXCollections.observableList(targets)).apply {
                converter = object : StringConverter<StrategyRow>() {
                    override fun toString(row: StrategyRow?) = row?.nameProperty?.get() ?: ""
                    // The combo box is not editable, so text is never converted back and null is
                    // enough here.
                    override fun fromString(string: String?): StrategyRow? = null
                }

                maxWidth = Double.MAX_VALUE
                selectionModel.selectFirst()
            }

            Dialog<StrategyRow>().apply {
                initOwner(scene.window)
                title = strategyString("strategies.deleteMoveDialog.title")
                headerText = null

                dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
                // When targets is empty the combo box is never added and has no selection, so OK
                // stays disabled and the user can only cancel; a confirmed result therefore always
                // has a target.
                dialogPane.lookupButton(ButtonType.OK).disableProperty().bind(
                    targetBox.selectionModel.selectedItemProperty().isNull()
                )

                dialogPane.content = MigPane("ins 10, wrap 1", "[grow, 380lp]").apply {
                    addLabel(
                        strategyFormat("strategies.dialog.deleteMoveConfirm", rows.size, tradeCount)
                    ) { isWrapText = true }

                    if (targets.isEmpty()) {
                        addLabel {
                            i18nText("strategies.noTargetStrategy.label")
                            isWrapText = true
                        }
                    } else {
                        addLabel(constraints = "gap top 8") { i18nText("strategies.moveTradesTo.label") }
                        add(targetBox, "growx")
                    }
                }

                resultConverter = Callback { button ->
                    if (button == ButtonType.OK) targetBox.value else null
                }

                showAndWait().ifPresent { target ->
                    launch(Dispatchers.IO) {
                        // The trades are queried again here on IO instead of reusing the earlier
                        // count. All of them are reassigned before any strategy is deleted, so no
                        // deleted strategy still owns trades when DeleteStrategyCmd runs.
                        val deletedUuids = rows.map { it.db.uuid }
                        val trades = QTradeDB().strategy.uuid.isIn(deletedUuids).findList()
                        trades.forEach {
                            UpdateTradeCmd(trade = it, strategy = target.db.optional()).execute()
                        }

                        rows.forEach { DeleteStrategyCmd(it.db).execute() }
                    }
                }
            }
        }
    }

    // Replaces the whole table content with a fresh database load.
    private suspend fun refreshData() {
        // Each strategy is loaded with its trades, which the trade count column reads.
        val rows = withContext(Dispatchers.IO) {
            QStrategyDB()
                .fetch("trades")
                .findList()
                .map { StrategyRow(it) }
        }

        // setAll swaps the content in a single change, and the explicit sort is needed to put the
        // new rows back into name order.
        fx {
            strategies.setAll(rows)
            tableView.sort()
        }
    }

    // Applies single strategy events to the list and ignores every other event type. A
    // CombinedEvent is flattened recursively, so nested combined events are handled too.
    private suspend fun onEvent(event: Event) {
        when (event) {
            is CombinedEvent ->
                event.events.forEach { onEvent(it) }

            is StrategyCreated -> {
                // The row is built before entering fx, so only the list change and the sort go
                // through fx.
                val row = StrategyRow(event.strategy)
                fx {
                    strategies += row
                    tableView.sort()
                }
            }

            is StrategyUpdatedEvent ->
                fx {
                    // An update for a uuid with no row is ignored. Sorting again is needed because
                    // the name may have changed.
                    strategies.find { it.db.uuid == event.strategy.uuid }?.refresh()
                    tableView.sort()
                }

            is StrategyDeletedEvent ->
                fx {
                    // Removing rows keeps the remaining order, so no sort follows.
                    strategies.removeIf { it.db.uuid == event.strategy.uuid }
                }

            else -> { /* andere Events hier uninteressant */ }
        }
    }

    // Cancelling the scope ends the event collection and cancels any command coroutines still
    // running.
    override fun dispose() { cancel() }
}
