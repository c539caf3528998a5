/*
 * Shows the orders of the model's current trade as a heading and a sortable table, and lets the
 * user delete the selected order from a context menu. The pane is its own coroutine scope on
 * Dispatchers.IO with a SupervisorJob, and hands that scope's job to TradeOrdersPaneMC. The
 * heading reads mc.tradeProperty, the table shows mc.sortedOrders, and deletion passes the
 * selected row's db value to mc.deleteOrder. dispose cancels the scope.
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMenuItem
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.setContextMenu
import com.weldenor.trading.lot.app.view.assignment.item.OrderUI
import com.weldenor.trading.lot.app.view.helper.showAccountName
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.control.Label
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import org.tbee.javafx.scene.layout.MigPane

/**
 * Orders of the selected trade. The model ([TradeOrdersPaneMC]) provides the sorted order list; this pane binds the table to it and delegates order deletion to the model.
 */
class TradeOrdersPane : MigPane("fill, ins 10 10 0 0", "[grow]", "[][grow]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()),
    CloseableView {

    /**
     * The model gets this pane's job, which is the same job that dispose cancels.
     */
    private val mc = TradeOrdersPaneMC(coroutineContext.job)

    init {
        // Orders header
        addLabel(constraints = "growx, wrap") {
            styleClass.add("heading2")
            // The heading is recomputed whenever the trade or the locale changes; with no trade it
            // shows the no-trade text.
            textProperty().bind(Bindings.createStringBinding({
                mc.tradeProperty.value?.let { assignmentFormat("assignment.orders.header", it.name) }
                    ?: assignmentString("assignment.noTradeSelected")
            }, mc.tradeProperty, I18n.localeProperty))
        }

        // Orders table
        addTableView(mc.sortedOrders, "grow, push") {
            // Binding the list's comparator to the table's comparator makes a click on a column
            // header re-sort mc.sortedOrders.
            mc.sortedOrders.comparatorProperty().bind(comparatorProperty())
            placeholder = Label().apply { i18nText("assignment.orders.placeholder") }

            // Each cell reads the row's value once into a new property, so the cell shows that
            // value and does not follow later changes of identProperty.
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.identProperty.get()) }) {
                i18nText("assignment.column.ident"); prefWidth = 120.0
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.accountProperty.get()) }) {
                i18nText("assignment.column.account"); prefWidth = 100.0; showAccountName()
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.contentProperty.get()) }) {
                i18nText("assignment.column.content"); prefWidth = 250.0
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.statusProperty.get()) }) {
                i18nText("assignment.column.status"); prefWidth = 80.0
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.filledProperty.get()) }) {
                i18nText("assignment.column.filled"); prefWidth = 130.0
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.canceledProperty.get()) }) {
                i18nText("assignment.column.canceled"); prefWidth = 130.0
            }

            setContextMenu {
                addMenuItem("") {
                    i18nText("assignment.orders.menu.delete")
                    // With no row selected, the delete item is disabled.
                    disableProperty().bind(Bindings.createBooleanBinding({
                        selectionModel.selectedItem == null
                    }, selectionModel.selectedItemProperty()))
                    setOnAction {
                        // If nothing is selected when the action runs, it returns without deleting
                        // anything.
                        val selected = selectionModel.selectedItem ?: return@setOnAction
                        mc.deleteOrder(selected.db)
                    }
                }
            }
        }
    }

    override fun dispose() {
        // Cancelling the scope also cancels the job that was handed to the model.
        cancel()
    }
}
