/*
 * Lays out the assignment screen as a horizontal split, with unassigned executions on the left and
 * a vertical stack of trades, open positions, trade executions and trade orders on the right. The
 * five panes are built once as fields, placed by the init block, and each is disposed when dispose
 * is called.
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.lot.app.javafx.dsl.addSplitPane
import com.weldenor.trading.lot.app.javafx.dsl.splitPane
import com.weldenor.trading.lot.app.view.helper.CloseableView
import javafx.geometry.Orientation
import org.tbee.javafx.scene.layout.MigPane

class AssignmentView
    : MigPane("fill"), CloseableView {

    private val unassignedPane = UnassignedExecutionsPane()
    private val tradesPane = TradesPane()
    private val openPositionsPane = OpenPositionsPane()
    private val tradeExecutionsPane = TradeExecutionsPane()
    private val tradeOrdersPane = TradeOrdersPane()

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/assignment.css")
        styleClass.apply {
            add("detail")
            add("assignment")
        }

        addSplitPane("grow, push") {
            orientation = Orientation.HORIZONTAL
            setDividerPositions(0.4)
            items += unassignedPane
            items += splitPane {
                orientation = Orientation.VERTICAL
                // With three dividers, the right column is split at 50%, 70% and 85% of its
                // height, in the order the four panes are added below: 0–50%, 50–70%, 70–85% and
                // 85–100%.
                setDividerPositions(0.5, 0.7, 0.85)
                items += tradesPane
                items += openPositionsPane
                items += tradeExecutionsPane
                items += tradeOrdersPane
            }
        }
    }

    override fun dispose() {
        tradeOrdersPane.dispose()
        tradeExecutionsPane.dispose()
        openPositionsPane.dispose()
        unassignedPane.dispose()
        tradesPane.dispose()
    }
}
