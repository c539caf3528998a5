/*
 * Lists trade executions from every account's portfolio in a filterable table, lets the user tick
 * rows, and passes the ticked executions as legs to OptionStratUrlBuilder, whose URL goes to
 * openURL. refresh() loads executions off the FX thread, sorts them newest first and swaps them
 * into rows on the FX thread. rows is the master list: the table shows a FilteredList view of it,
 * and a list listener attaches a selection listener to each row. Those listeners recompute
 * selectedCount and hasMixedUnderlying, which drive the hint labels and the link's disabled state.
 * Coroutines run in the pane's own scope on Dispatchers.Default, and dispose() cancels that scope.
 */
package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.utils.toObservableValue
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.optionstrat.url.OptionStratUrlBuilder
import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.transformation.FilteredList
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Hyperlink
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.Tooltip
import javafx.scene.control.cell.CheckBoxTableCell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.char
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toLocalDateTime
import org.tbee.javafx.scene.layout.MigPane

/**
 * The delegated scope uses a SupervisorJob, so one failing launch does not cancel the other
 * coroutines started in init; all of them end when dispose() cancels the scope.
 */
@Deprecated("Use OptionStratPane instead")
class Executions2OptionStratPane : MigPane("fill, ins 10"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default), CloseableView {

    internal enum class ExecutionGrouping { Ungrouped, Order, SameContract }

    /**
     * The connectedState collector in init keeps these two in step: the account list is replaced
     * on each connect, and the chosen id falls back to the first account when it is blank or no
     * longer listed.
     */
    internal val accountIdProperty = SimpleStringProperty()
    internal val accounts = FXCollections.observableArrayList<String>()

    // One specific user gets New York time, everyone else the system default
    private val timeZone: TimeZone = if (System.getProperty("user.name") == "trader") {
        TimeZone.of("America/New_York")
    } else {
        TimeZone.currentSystemDefault()
    }

    private val refreshButton: Button

    private val selectAllCheckbox = CheckBox()
    /**
     * Master list of every loaded row; filtering only affects the table view, so counts,
     * select-all and the link all work on this full list.
     */
    private val rows = FXCollections.observableArrayList<ExecutionRow>()
    private val selectedCount = SimpleIntegerProperty(0)
    /**
     * Holds the listener added to each row's selected property so the same instance can be removed
     * when the row leaves rows; otherwise removed rows would keep updating the count.
     */
    private val selectionListenerByRow = mutableMapOf<ExecutionRow, InvalidationListener>()
    private val hasMixedUnderlying = SimpleBooleanProperty(false)

    init {
        // The whole pane is disabled while connectedState is false.
        bindFlow(disableProperty(), ConnectionManager.connectedState) { !it }

        // Each change batch can hold several sub-changes, so change.next() is looped; a clear
        // followed by addAll in refresh() detaches the old rows' listeners before attaching the
        // new ones.
        rows.addListener(ListChangeListener { change ->
            while (change.next()) {
                if (change.wasRemoved()) {
                    change.removed.forEach { detachRowListener(it) }
                }
                if (change.wasAdded()) {
                    change.addedSubList.forEach { attachRowListener(it) }
                }
            }

            // Recounted once per batch, because removed rows may have been ticked and added rows
            // may already be ticked.
            updateSelectedCount()
        })

        addLabel(constraints = "split 3, growx, pushx") {
            i18nText("executions2OptionStrat.title.heading")
            style = "-fx-font-size: 18px; -fx-font-weight: bold;"
        }

        // Assigned here because the field has no initializer; refresh() toggles it while loading,
        // and the click launches refresh() in this scope off the FX thread.
        refreshButton = addButton(constraints = "wrap").apply {
            i18nText("executions2OptionStrat.refresh.button")
            setOnAction { 
                launch { refresh() }
            }
            tooltip = Tooltip().apply {
                textProperty().bind(helperText("executions2OptionStrat.refresh.tooltip"))
            }
            contentDisplay = ContentDisplay.LEFT
            graphicTextGap = 8.0
        }

        addLabel(constraints = "split 4") {
            i18nText("executions2OptionStrat.grouping.label")
        }

        val groupingToggle = XToggleGroup(ExecutionGrouping.Order, this@Executions2OptionStratPane)
        addXRadioButton(groupingToggle, "", ExecutionGrouping.Ungrouped) {
            i18nText("executions2OptionStrat.groupingUngrouped.radio")
        }
        addXRadioButton(groupingToggle, "", ExecutionGrouping.Order) {
            i18nText("executions2OptionStrat.groupingOrder.radio")
        }
        addXRadioButton(groupingToggle, "", ExecutionGrouping.SameContract, "wrap") {
            i18nText("executions2OptionStrat.groupingSameContract.radio")
        }

        launch {
            groupingToggle.selectedValueFlow.collect { grouping ->
                println("Gruppierung geändert: $grouping")
            }
        }

        addLabel(constraints = "split 2") {
            i18nText("executions2OptionStrat.symbolFilter.label")
        }
        val symbolFilterField = addTextField(constraints = "wrap").apply {
            promptTextProperty().bind(helperText("executions2OptionStrat.symbolFilter.prompt"))
        }
        // The predicate starts as always-true, so all rows show until the filter text changes.
        val filteredRows = FilteredList(rows) { true }
        symbolFilterField.textProperty().addListener { _, _, newValue ->
            val filter = newValue?.trim()?.uppercase() ?: ""
            filteredRows.setPredicate { row ->
                if (filter.isEmpty()) true else row.execution.contract.symbol.uppercase().contains(filter)
            }
        }

        addTableView(filteredRows, "grow, push, span, wrap") {
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
            isEditable = true

            val selectedCol = TableColumn<ExecutionRow, Boolean>("").apply {
                graphic = selectAllCheckbox
                isSortable = false
                isEditable = true
                prefWidth = 40.0
                minWidth = 40.0
                maxWidth = 40.0
                setCellValueFactory { it.value.selected }
                setCellFactory(CheckBoxTableCell.forTableColumn(this))
            }
            selectAllCheckbox.setOnAction {
                val selectAll = selectAllCheckbox.isSelected
                // Sets every row in rows, including rows hidden by the symbol filter.
                rows.forEach { it.selected.set(selectAll) }
            }
            columns.add(selectedCol)

            addColumn {
                textProperty().bind(helperText("executions2OptionStrat.timestamp.column"))
                setCellValueFactory { cell ->
                    val instant = cell.value.execution.timestamp
                    val localDateTime = instant.toLocalDateTime(timeZone)
                    val offsetString = timeZone.offsetAt(instant).toString()

                    val customFormat = LocalDateTime.Format {
                        date(LocalDate.Formats.ISO)
                        char(' ')
                        time(LocalTime.Formats.ISO)
                        char(' ')
                        chars(offsetString)
                    }
                    SimpleStringProperty(localDateTime.format(customFormat))
                }
                prefWidth = 180.0
            }

            columns.add(TableColumn<ExecutionRow, String>().apply {
                textProperty().bind(helperText("executions2OptionStrat.size.column"))
                setCellValueFactory { SimpleStringProperty(it.value.execution.size.toString()) }
                prefWidth = 60.0
                style = "-fx-alignment: CENTER-RIGHT;"
            })

            columns.add(TableColumn<ExecutionRow, String>().apply {
                textProperty().bind(helperText("executions2OptionStrat.symbol.column"))
                setCellValueFactory { SimpleStringProperty(it.value.execution.contract.symbol) }
                prefWidth = 240.0
            })

            columns.add(TableColumn<ExecutionRow, String>().apply {
                textProperty().bind(helperText("executions2OptionStrat.price.column"))
                setCellValueFactory { SimpleStringProperty(it.value.execution.price.toString()) }
                prefWidth = 80.0
            })

            addColumn(
                valueFactory = {
                    SimpleStringProperty(it.value.execution.commission.toString())
                }
            ) {
                textProperty().bind(helperText("executions2OptionStrat.commission.column"))
                prefWidth = 80.0
                // Visibility follows pnlVisibleFlow, starting as visible.
                visibleProperty().bind(this@Executions2OptionStratPane.toObservableValue(pnlVisibleFlow, true))
            }
        }

        addLabel(constraints = "growx, pushx, span, wrap") {
            i18nText("executions2OptionStrat.selectHint.label")
            style = "-fx-text-fill: -fx-text-inner-color; -fx-font-style: italic;"
            visibleProperty().bind(selectedCount.isEqualTo(0))
            // Binding managed to visible makes a hidden hint take no layout space; the same
            // pattern is used for the label below.
            managedProperty().bind(visibleProperty())
        }

        addLabel(constraints = "growx, pushx, span, wrap") {
            i18nText("executions2OptionStrat.mixedUnderlyings.label")
            style = "-fx-text-fill: -fx-text-inner-color; -fx-font-style: italic;"
            // Shown only when at least one row is ticked and the ticked rows do not share one
            // underlying.
            visibleProperty().bind(selectedCount.greaterThan(0).and(hasMixedUnderlying))
            managedProperty().bind(visibleProperty())
        }

        add(Hyperlink().apply {
            i18nText("executions2OptionStrat.openOptionStrat.link")
            setOnAction { openInOptionStrat() }
            // Disabled only for mixed underlyings; with nothing ticked the link stays enabled, and
            // openInOptionStrat() returns without doing anything.
            disableProperty().bind(hasMixedUnderlying)
        }, "gapy 10")

        // The initial load runs as soon as the pane is built, whatever the connection state.
        launch { refresh() }

        launch {
            ConnectionManager.connectedState.collect { connected ->
                if (connected) {
                    // On each true emission the account list is fetched again, and the result is
                    // applied on the FX thread because it touches observable lists used by the UI.
                    updateAccounts { list: List<String> ->
                        fx {
                            accounts.setAll(list)
                            if (accountIdProperty.get().isNullOrBlank() || !accounts.contains(accountIdProperty.get())) {
                                accountIdProperty.set(accounts.firstOrNull())
                            }
                        }
                    }
                }
            }
        }
    }

    private fun updateSelectedCount() {
        // Counts over rows rather than the filtered view, so ticked rows hidden by the filter
        // still count.
        val selectedRows = rows.filter { it.selected.value }
        val count = selectedRows.size
        selectedCount.set(count)

        // Each ticked row after the first is compared with the first one's contract. For example,
        // with three ticked rows, rows 2 and 3 are checked against row 1. Zero or one ticked row
        // always gives false.
        val hasMixed = count > 1 && selectedRows.asSequence()
            .drop(1)
            .any { !hasSameUnderlyingAs(it.execution.contract, selectedRows.first().execution.contract) }
        hasMixedUnderlying.set(hasMixed)
    }

    private fun attachRowListener(row: ExecutionRow) {
        val l = InvalidationListener {
            updateSelectedCount()
            // rows.all is also true for an empty list. Each row change does a full pass over rows,
            // so select-all on n rows runs n such passes.
            selectAllCheckbox.isSelected = rows.all { it.selected.get() }
        }
        row.selected.addListener(l)
        selectionListenerByRow[row] = l
    }

    private fun detachRowListener(row: ExecutionRow) {
        selectionListenerByRow.remove(row)?.let { row.selected.removeListener(it) }
    }

    internal suspend fun refresh() {
        // The button is disabled through runLater because refresh() runs on a Default-dispatcher
        // thread.
        Platform.runLater { refreshButton.isDisable = true }

        try {
            val loaded = ConnectionManager.connections.accounts.value.values
                .flatMap { account ->
                    account.portfolio?.getExecutions(account.number) ?: emptyList()
                }
                .sortedByDescending { it.timestamp }
                .map(::ExecutionRow)
            fx {
                rows.clear()
                rows.addAll(loaded)
            }
        } finally {
            // Runs in finally, so the button is enabled again and its graphic cleared even when
            // loading throws.
            Platform.runLater {
                refreshButton.isDisable = false
                refreshButton.graphic = null
            }
        }
    }

    private fun openInOptionStrat() {
        // Uses all ticked rows, including rows hidden by the filter, in rows order, which is
        // newest first.
        val selectedRows = rows.filter { it.selected.value }
        if (selectedRows.isEmpty()) return

        val builder = OptionStratUrlBuilder()
            .apply {
                selectedRows
                    .map { it.execution }
                    .forEach { execution ->
                        val contract = execution.contract
                        // Each ticked execution becomes one leg carrying its contract, size and
                        // price.
                        addLeg(
                            contract = contract,
                            size = execution.size,
                            price = execution.price,
                        )
                    }
            }

        val url = builder.buildUrl()

        openURL(url)
    }

    override fun dispose() {
        // Cancels the scope, stopping the connection collector, the grouping collector and any
        // refresh still running.
        cancel()
    }
}
