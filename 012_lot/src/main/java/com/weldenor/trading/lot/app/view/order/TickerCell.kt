/*
 * Shows a ticker cell as an icon beside a text label, choosing the icon by the row item's
 * underlying contract. Index and future icons are set at once; stock icons load in a coroutine on
 * the given scope and are applied through fx. Each update cancels the previous load.
 */
package com.weldenor.trading.lot.app.view.order

import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.icon.AssetIconProvider
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import javafx.scene.control.TreeTableCell
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class TickerCell(
    private val scope: CoroutineScope,
) : TreeTableCell<OrderNode, String>() {

    private val iconView: ImageView = ImageView().apply {
        fitWidth = 16.0
        fitHeight = 16.0
        isPreserveRatio = true
    }

    private val label = Label()
    private val box = HBox(4.0, iconView, label)

    private var iconJob: Job? = null

    override fun updateItem(item: String?, empty: Boolean) {
        super.updateItem(item, empty)

        // Stops a stock icon load started for this cell's previous item.
        iconJob?.cancel()

        val node = tableRow?.item

        // Empty rows, blank tickers and rows with no item clear both text and graphic.
        if (empty || item.isNullOrEmpty() || node == null) {
            text = null
            graphic = null
            return
        }

        label.text = item
        // Cleared first so a stock row shows no icon until its load finishes.
        iconView.image = null

        when (val underlying = node.underlying) {
            is Index ->
                iconView.image = AssetIconProvider.getIndexIcon(underlying)

            is Future ->
                iconView.image = AssetIconProvider.getFutureIcon(underlying.family)

            // Equity icons are loaded asynchronously and applied on the FX thread.
            is Stock ->
                iconJob = scope.launch {
                    val icon = AssetIconProvider.getEquityIcon(underlying)
                    fx { iconView.image = icon }
                }

            // No underlying leaves the label without an icon.
            null -> {}
        }

        // Text stays null because the label inside box shows the ticker.
        text = null
        graphic = box
    }
}
