/*
 * Shows open positions in a sortable table under a heading and accepts assignable executions
 * dropped onto the table. The pane is its own coroutine scope, and the job handed to mc is the one
 * that dispose cancels. A drop does nothing while mc.tradeProperty is null. Otherwise
 * mc.assignUnitsToTrade receives the dropped items and that trade.
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.javafx.dsl.tablecell
import com.weldenor.trading.lot.app.javafx.pnl.applyPnlStyleClassFor
import com.weldenor.trading.lot.app.javafx.pnl.clearPnlStyleClass
import com.weldenor.trading.lot.app.ui.dragndrop.DragDropRegistry
import com.weldenor.trading.lot.app.ui.dragndrop.DropHandler
import com.weldenor.trading.lot.app.ui.dragndrop.enableDrop
import com.weldenor.trading.lot.app.view.assignment.item.PositionUI
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.cmd.ExecutionAssignableItem
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.control.Label
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import org.tbee.javafx.scene.layout.MigPane

/**
 * Open-positions table. Assignable executions dropped onto it are
 * assigned to the current trade, if there is one.
 */
class OpenPositionsPane
    : MigPane("fill, ins 10 10 10 0", "[grow]", "[][grow]"), CoroutineScope, CloseableView {
    // SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope.
    // Coroutines launched in this scope run on the IO dispatcher.
    override val coroutineContext = SupervisorJob() + Dispatchers.IO + catchWithLogging()

    private val mc =  OpenPositionsPaneMC(coroutineContext.job)

    init {
        addLabel(constraints = "growx, wrap") {
            i18nText("assignment.positions.heading")
            styleClass += "heading2"
        }

        addTableView(mc.sortedPositions, "grow, push") {
            val tv = this
            // Binding the sorted list's comparator to the table's comparator lets column-header
            // clicks reorder the rows. Without it, the sort arrows would change nothing.
            mc.sortedPositions.comparatorProperty().bind(comparatorProperty())
            placeholder = Label().apply {
                i18nText("assignment.positions.placeholder")
            }

            // The symbol is copied into a new property when the cell value is requested, so later
            // changes to symbolProperty do not show until the cell asks again.
            addColumn<PositionUI, String>(
                cellValueFactory = { SimpleObjectProperty(it.value.symbolProperty.get()) }
            ) {
                i18nText("assignment.column.symbol")
                prefWidth = 120.0
            }

            // Position — styled with the P&L style classes.
            addColumn<PositionUI, XBigNum>(
                cellValueFactory = { SimpleObjectProperty(it.value.position) },
                cellFactory = { _ -> tablecell {
                    onUpdateItem = { item, empty ->
                        if (!empty && item != null) {
                            text = item.toString()
                            applyPnlStyleClassFor(item)
                        } else {
                            // Cells are reused for other rows, so empty or null cells must drop
                            // both the text and the P&L style class, or they would keep the
                            // previous position's look.
                            text = null
                            clearPnlStyleClass()
                        }
                    }
                } }
            ) {
                i18nText("assignment.column.position")
                prefWidth = 100.0
            }

            tv.enableDrop(
                DropHandler<Array<ExecutionAssignableItem>>(
                    {
                        // With no current trade the drop is ignored; the second lambda checks the
                        // same condition.
                        val trade = mc.tradeProperty.value ?: return@DropHandler
                        mc.assignUnitsToTrade(it.toList(), trade)
                    },
                    { mc.tradeProperty.value != null },
                    DragDropRegistry.ASSIGNABLE_EXECUTIONS
                )
            ) {
                if (it) {
                    // styleClass is a list that allows duplicates. Adding only when the class is
                    // absent keeps a single entry, so the one remove below clears the hover style.
                    if (!tv.styleClass.contains("drop-hover"))
                        tv.styleClass += "drop-hover"
                } else {
                    tv.styleClass.remove("drop-hover")
                }
            }
        }

    }

    override fun dispose() {
        // Cancels this scope's job, which is the same job passed to mc.
        cancel()
    }
}
