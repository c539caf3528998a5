/*
 * Renders a string column of the open-trades table as a centered link icon that passes the cell's
 * current item to openURL when clicked. Cells that are empty or hold null show no icon.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.common.tool.openURL
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Hyperlink
import javafx.scene.control.TableCell
import javafx.scene.control.Tooltip
import org.kordamp.ikonli.fontawesome6.FontAwesomeSolid
import org.kordamp.ikonli.javafx.FontIcon

/** External-link icon — opens the row's TradingView link in a browser (see [openURL]). */
class ExternalLinkCell : TableCell<OpenTradeRow, String?>() {
    private val button = Hyperlink().apply {
        graphic = FontIcon(FontAwesomeSolid.EXTERNAL_LINK_ALT)
        padding = Insets.EMPTY
        styleClass.add("table-icon-link")
        tooltip = Tooltip().apply { textProperty().bind(strategyText("openTrades.tradingView.tooltip")) }
        // The handler reads item at click time, so a reused cell opens whichever row it currently
        // displays.
        setOnAction { item?.let { openURL(it) } }
    }

    init {
        alignment = Pos.CENTER
    }

    override fun updateItem(item: String?, empty: Boolean) {
        super.updateItem(item, empty)
        text = null
        graphic = if (empty || item == null) null else button
    }
}
