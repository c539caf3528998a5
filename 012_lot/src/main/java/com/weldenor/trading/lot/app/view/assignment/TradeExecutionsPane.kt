/*
 * Shows the executions of the currently selected trade in a sortable, multi-select JavaFX table,
 * under a heading that follows both the trade and the UI locale. Data and actions go through
 * TradeExecutionsPanelMC, which is built with this pane's coroutine job. Selected rows can be
 * dragged out as an ExecutionDB array when none of them is a book trade. Assignable executions
 * dropped onto the table are assigned to the current trade. A context menu edits or deletes one
 * selected book trade, and dispose cancels the pane's scope, so it belongs at view close.
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMenuItem
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.javafx.dsl.row
import com.weldenor.trading.lot.app.javafx.dsl.setContextMenu
import com.weldenor.trading.lot.app.javafx.dsl.tablecell
import com.weldenor.trading.lot.app.ui.dragndrop.DragDropRegistry
import com.weldenor.trading.lot.app.ui.dragndrop.DropHandler
import com.weldenor.trading.lot.app.ui.dragndrop.enableDrag
import com.weldenor.trading.lot.app.ui.dragndrop.enableDrop
import com.weldenor.trading.lot.app.utils.toObservableValue
import com.weldenor.trading.lot.app.view.assignment.item.ExecutionUI
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.pnlVisibleFlow
import com.weldenor.trading.lot.app.view.helper.showAccountName
import com.weldenor.trading.lot.business.cmd.ExecutionAssignableItem
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.common.coroutine.catchWithLogging

import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.control.Label
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job

import org.tbee.javafx.scene.layout.MigPane

/**
 * The layout is one growing column, with a heading row above a growing table row. The pane is its
 * own coroutine scope on Dispatchers.IO, with catchWithLogging added to the context. Because of
 * the SupervisorJob, one failing child coroutine does not cancel its siblings.
 */
class TradeExecutionsPane : MigPane("fill, ins 10 10 10 0", "[grow]", "[][grow]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()), CloseableView {

    /**
     * The model receives this scope's job, so cancelling the scope in dispose also cancels that
     * job.
     */
    private val mc = TradeExecutionsPanelMC(coroutineContext.job)

    init {

        addLabel("growx, wrap") {
            styleClass += "heading2"
            // The binding lists tradeProperty and the locale as dependencies, so the heading is
            // rebuilt when either changes. When no trade is selected, the noTradeSelected text is
            // shown instead.
            textProperty().bind(
                Bindings.createStringBinding(
                    {
                        mc.tradeProperty.value?.let {
                            assignmentFormat("assignment.executions.header", it.name)
                        } ?: assignmentString("assignment.noTradeSelected")
                    },
                    mc.tradeProperty,
                    I18n.localeProperty
                )
            )
        }

        addTableView(mc.sortedExecutions, "grow, push") {

            // Binding the sorted list's comparator to the table's comparator is what makes column
            // header clicks actually reorder sortedExecutions. Without it, sort clicks would
            // change nothing.
            mc.sortedExecutions.comparatorProperty().bind(comparatorProperty())

            selectionModel.selectionMode = SelectionMode.MULTIPLE

            placeholder = Label().apply {
                i18nText("assignment.executions.placeholder")
            }

            // The cell value is the epoch-second Long, so sorting is chronological. Sorting on the
            // displayed string would order the rows by text instead.
            val timestampCol = addColumn(cellValueFactory = { p -> SimpleObjectProperty(p.value.db.getTimestamp().epochSeconds) },
                cellFactory = { column ->
                    object : TableCell<ExecutionUI, Long?>() {
                        override fun updateItem(
                            value: Long?,
                            empty: Boolean
                        ) {
                            super.updateItem(value, empty)
                            // The Long value only decides whether the cell is blank. The shown
                            // text is the row item's own timestampProperty.
                            text = if (empty || value == null) null else tableRow?.item?.timestampProperty?.get()
                        }
                    }
                }) {
                i18nText("assignment.column.timestamp")
                prefWidth = 130.0
                sortType = TableColumn.SortType.DESCENDING
            }
            // Putting the descending timestamp column into sortOrder makes the newest executions
            // appear first by default.
            sortOrder.add(timestampCol)

            addColumn (cellValueFactory = { p -> SimpleObjectProperty(p.value.symbolProperty.get()) }) {
                i18nText("assignment.column.symbol")
                prefWidth = 100.0
            }

            addColumn (cellValueFactory = { p -> SimpleObjectProperty(p.value.accountProperty.get()) }) {
                i18nText("assignment.column.account")
                prefWidth = 100.0
                showAccountName()
            }

            addColumn (cellValueFactory = { p -> SimpleObjectProperty(p.value.db.getSize()) },
                cellFactory = { column ->
                    object : TableCell<ExecutionUI, XBigNum>() {
                        override fun updateItem(value: XBigNum?, empty: Boolean) {
                            super.updateItem(value, empty)
                            // A null size leaves the cell blank, while the price, settlement and
                            // commission columns below show a dash for null.
                            text = if (empty || value == null) null else value.toString()
                        }
                    }
                }) {
                i18nText("assignment.column.size")
                prefWidth = 70.0
            }

            addColumn (cellValueFactory = { p -> SimpleObjectProperty(p.value.db.getPrice()) },
                cellFactory = { column ->
                    object : TableCell<ExecutionUI, XBigNum?>() {
                        override fun updateItem(value: XBigNum?, empty: Boolean) {
                            super.updateItem(value, empty)
                            // An empty row stays blank, but a real row with no price shows "–", so
                            // a missing price is visibly different from an empty row.
                            text = if (empty) null else (value?.toString() ?: "–")
                        }
                    }
                }) {
                i18nText("assignment.column.price")
                prefWidth = 80.0
            }

            addColumn (cellValueFactory = { p -> SimpleObjectProperty(p.value.db.getSettlement()) },
                cellFactory = {
                    tablecell<ExecutionUI, XBigNum?> {
                            onUpdateItem = { value, empty -> text = if (empty) null else (value?.toString() ?: "–") }
                    }
                }) {
                i18nText("assignment.column.settlement")
                prefWidth = 70.0
            }

            addColumn (cellValueFactory = { p -> SimpleObjectProperty(p.value.db.getCommission()) },
                cellFactory = {
                    tablecell<ExecutionUI, XBigNum?> {
                            onUpdateItem = { value, empty -> text = if (empty) null else (value?.toString() ?: "–") }
                    }
                }) {
                i18nText("assignment.column.commission")
                prefWidth = 70.0
                // The column is shown only while pnlVisibleFlow emits true, and it starts visible
                // before the first emission.
                visibleProperty().bind(pnlVisibleFlow.toObservableValue(true))
            }

            addColumn (cellValueFactory = { p -> SimpleObjectProperty(p.value.identProperty.get()) }) {
                i18nText("assignment.column.ident")
                prefWidth = 100.0
            }

            addColumn (cellValueFactory = { p -> SimpleObjectProperty(p.value.sourcesProperty.get()) }) {
                i18nText("assignment.column.source")
                prefWidth = 80.0
            }

            row {
                // The drag payload is every selected row, not just the row under the pointer.
                // Dragging is refused when the selection is empty or contains any book trade.
                enableDrag<Array<ExecutionDB>>(
                    item = {
                        selectionModel.selectedItems.map { it.db }.toTypedArray()
                    },
                    enabled = {
                        val selected = selectionModel.selectedItems
                        selected.isNotEmpty() && selected.none { it.db.isBookTrade() }
                    },
                    format = DragDropRegistry.ASSIGNED_EXECUTIONS
                )
            }

            // Context menu
            val singleBookTradeSelected = Bindings.createBooleanBinding(
                {
                    // The binding is recomputed whenever selectedItems changes. It is true only
                    // for exactly one selected execution that is a book trade, for example false
                    // for two selected book trades, and it drives both menu items below.
                    selectionModel.selectedItems.size == 1 &&
                        selectionModel.selectedItem?.db?.isBookTrade() == true
                },
                selectionModel.selectedItems,
            )
            setContextMenu {
                addMenuItem("") {
                    i18nText("assignment.executions.menu.editBookTrade")
                    disableProperty().bind(singleBookTradeSelected.not())
                    setOnAction {
                        // If the selection was cleared after the menu was shown, the action does
                        // nothing.
                        val selected = selectionModel.selectedItem ?: return@setOnAction
                        mc.editBookTrade(selected.db)
                    }
                }
                addMenuItem("") {
                    i18nText("assignment.executions.menu.deleteBookTrade")
                    disableProperty().bind(singleBookTradeSelected.not())
                    setOnAction {
                        val selected = selectionModel.selectedItem ?: return@setOnAction
                        mc.deleteBookTrade(selected.db)
                    }
                }
            }

            // Holds a named reference to the table so the hover lambda can reach its style classes
            // explicitly.
            val tv = this

            // A drop is accepted only while a trade is selected. The action checks again and
            // returns without assigning if the trade became null before the drop.
            enableDrop(
                DropHandler<Array<ExecutionAssignableItem>>(
                    action      = { units ->
                        val trade = mc.tradeProperty.value ?: return@DropHandler
                        mc.assignUnitsToTrade(units.toList(), trade)
                    },
                    accept      = { units -> mc.tradeProperty.value != null },
                    dataformat  = DragDropRegistry.ASSIGNABLE_EXECUTIONS
                ),
                onHover = { hovering ->
                    if (hovering) {
                        // styleClass is a list, so checking contains first keeps repeated hover
                        // events from stacking duplicate "drop-hover" entries.
                        if (!tv.styleClass.contains("drop-hover")) tv.styleClass += "drop-hover"
                    } else {
                        tv.styleClass -= "drop-hover"
                    }
                }
            )
        }
    }

    override fun dispose() {
        // Cancels this scope, which also ends the coroutines started in it and the job handed to
        // the model.
        cancel()
    }

}
