/*
 * Shows all strategies in a sortable table and lets the user create, rename and delete them from a
 * context menu. Each change is saved to the database on an IO coroutine and raised as an event.
 * The table itself is updated only by onEvent, which handles events arriving from
 * EventManager.events. A single subscription first loads the full list with refreshData and then
 * applies incoming events, switching to the FX thread for every change to the row list.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import com.weldenor.trading.lot.business.event.StrategyCreated
import com.weldenor.trading.lot.business.event.StrategyDeletedEvent
import com.weldenor.trading.lot.business.event.StrategyUpdatedEvent
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.CombinedEvent
import com.weldenor.trading.lot.common.event.Event
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.util.coroutine.fx
import io.ebean.DB
import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextInputDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.onSubscription
import org.tbee.javafx.scene.layout.MigPane

/**
 * Coroutines run on Default, and the SupervisorJob keeps one failed job from cancelling the
 * others; dispose cancels this scope.
 */
class StrategiesPane : MigPane("fill, insets 10", "[grow]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {

    /**
     * Backing list of the table; it is changed only inside fx blocks, never directly from a
     * background coroutine.
     */
    private val strategies = FXCollections.observableArrayList<StrategyRow>()
    private val tableView: TableView<StrategyRow>

    init {
        addLabel("Strategien") {
            styleClass += "heading1"
        }
        addLabel("", "wrap") {
            style = "-fx-font-size: 11px; -fx-text-fill: #888888;"
        }

        tableView = TableView<StrategyRow>(strategies).apply {
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS
            placeholder = Label("Keine Strategien vorhanden")
            selectionModel.selectionMode = SelectionMode.MULTIPLE

            columns += TableColumn<StrategyRow, Any>("Name").apply {
                // The column is typed Any, so the property is cast to match the cell value
                // factory's expected type.
                this.setCellValueFactory {
                    @Suppress("UNCHECKED_CAST")
                    (it.value.nameProperty as ObservableValue<Any>)
                }
                sortType = TableColumn.SortType.ASCENDING
            }
            columns += TableColumn<StrategyRow, Any>("Anzahl Trades").apply {
                this.setCellValueFactory {
                    @Suppress("UNCHECKED_CAST")
                    (it.value.tradeCountProperty as ObservableValue<Any>)
                }
                style = "-fx-alignment: center-right;"
            }
            // Makes Name the sort key, so every later tableView.sort() orders rows by name,
            // ascending.
            sortOrder.add(columns.first())

            val tv = this
            contextMenu = ContextMenu(
                MenuItem("Neue Strategie").apply {

                    this.setOnAction {
                        val dialog = TextInputDialog("Neue Strategie").apply {
                            title = "Neue Strategie"
                            headerText = null
                            contentText = "Name:"
                        }
                        dialog.showAndWait().ifPresent { name ->
                            if (name.isNotBlank()) {
                                // No row is added here; the new strategy appears when its
                                // StrategyCreated event reaches onEvent. Blank or whitespace-only
                                // names are dropped without feedback.
                                launch(Dispatchers.IO) {
                                    collectEvents {
                                        val sdb = StrategyDB().apply {
                                            this.name = name
                                        }
                                        DB.save(sdb)
                                        event(StrategyCreated(sdb))
                                    }
                                }
                            }
                        }
                    }
                },

                MenuItem("Umbenennen").apply {

                    // Disabled while nothing is selected, so the handler normally sees a
                    // selection; the null check below still guards it.
                    this.disableProperty().bind(tv.selectionModel.selectedItemProperty().isNull)

                    this.setOnAction {
                        val selected = tv.selectionModel.selectedItem ?: return@setOnAction
                        val dialog = TextInputDialog(selected.nameProperty.get()).apply {
                            title = "Umbenennen"
                            headerText = null
                            contentText = "Name:"
                        }
                        dialog.showAndWait().ifPresent { newName ->
                            if (newName.isNotBlank()) {
                                launch(Dispatchers.IO) {
                                    collectEvents {
                                        // Changes the entity held by the row itself, on the IO
                                        // thread; the visible name follows only after onEvent
                                        // calls refresh for this uuid.
                                        selected.db.name = newName
                                        DB.save(selected.db)
                                        // Only the name field is listed as changed.
                                        event(StrategyUpdatedEvent(selected.db, arrayOf("name")))
                                    }
                                }
                            }
                        }
                    }
                },

                MenuItem("Löschen").apply {

                    this.disableProperty().bind(tv.selectionModel.selectedItemProperty().isNull)

                    this.setOnAction {
                        // The selection is copied, because deleting rows changes selectedItems
                        // while the loop runs.
                        val selected = tv.selectionModel.selectedItems.toList()
                        if (selected.isEmpty()) return@setOnAction
                        val confirmation = Alert(Alert.AlertType.CONFIRMATION).apply {
                            title = "Strategien löschen"
                            headerText = null
                            contentText = "Sollen ${selected.size} Strategie(n) gelöscht werden?"
                        }
                        // Closing the dialog yields an empty result, which orElse(null) turns into
                        // "not confirmed".
                        if (confirmation.showAndWait().orElse(null) == ButtonType.OK) {
                            launch(Dispatchers.IO) {
                                collectEvents {
                                    // Each row is deleted and announced with its own event, so
                                    // three selected rows give three StrategyDeletedEvents inside
                                    // one collectEvents block.
                                    selected.forEach { row ->
                                        DB.delete(row.db)
                                        event(StrategyDeletedEvent(row.db))
                                    }
                                }
                            }
                        }
                    }
                }
            )
        }
        add(tableView, "span, grow, push, wrap")

        // Load the full list once subscribed, then apply incoming events
        launch {
            // refreshData suspends until the list is set, and only then does collect start handing
            // events to onEvent.
            EventManager.events.onSubscription {
                refreshData()
            }.collect {
                onEvent(it)
            }
        }
    }

    /**
     * Loads on IO and then swaps the whole list on the FX thread in one setAll. Trades are fetched
     * with each strategy, presumably so the trade count column can be filled without further
     * queries.
     */
    private suspend fun refreshData() {
        withContext(Dispatchers.IO) {
            QStrategyDB().fetch("trades")
                .findList().map { StrategyRow(it) }
        }.also { rows ->
            fx {
                strategies.setAll(rows)
                // setAll does not re-sort the list, so the sort is applied again.
                tableView.sort()
            }
        }
    }

    /**
     * CombinedEvent is unpacked recursively, so nested combinations are flattened. Any other event
     * type is ignored.
     */
    private suspend fun onEvent(event: Event) {
        when (event) {
            is CombinedEvent -> event.events.forEach { onEvent(it) }
            is StrategyCreated -> {
                val row = StrategyRow(event.strategy)
                fx { strategies.add(row); tableView.sort() }
            }
            is StrategyUpdatedEvent -> fx {
                // Rows are matched by uuid, not by instance, because the event may carry a
                // different object than the row. An unknown uuid changes nothing, but the table is
                // still re-sorted.
                strategies.firstOrNull { it.db.uuid == event.strategy.uuid }?.refresh()
                tableView.sort()
            }
            is StrategyDeletedEvent -> fx {
                // Removing rows keeps the remaining order, so no sort is needed.
                strategies.removeIf { it.db.uuid == event.strategy.uuid }
            }
        }
    }

    /**
     * Cancelling the scope ends the event subscription and any IO jobs that are still running.
     */
    override fun dispose() {
        cancel()
    }
}
