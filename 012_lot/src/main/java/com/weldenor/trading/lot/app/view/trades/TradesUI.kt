/*
 * Holds one trade row as JavaFX properties that table cells can bind to, built from a
 * TradeItemState and refreshed in place by update. The trade entity and its open positions are
 * plain fields, while each displayed column is its own observable property.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.pnl.service.OpenPositionView
import com.weldenor.trading.lot.util.coroutine.setIfChanged
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty

/**
 * Mutable table row backed by JavaFX properties. [update] refreshes it from a new snapshot,
 * setting only the values that changed.
 */
internal class TradesUI(item: TradeItemState) {
    /**
     * tradeDb and openPositions are replaced on every update without any comparison, unlike the
     * display properties.
     */
    var tradeDb: TradeDB = item.trade
        private set
    var openPositions: List<OpenPositionView> = item.openPositions
        private set
    /**
     * The date column holds the LocalDate's ISO text, or null when the row has no date.
     */
    val date = SimpleStringProperty(item.date?.toString())
    val name = SimpleStringProperty(item.trade.getName())
    val strategie = SimpleStringProperty(item.trade.getStrategy()?.name)
    val state = SimpleObjectProperty(item.trade.getState())
    val symbol = SimpleStringProperty(item.symbols)
    val realizedPnl = SimpleObjectProperty(item.realizedPnl)
    val unrealizedPnl = SimpleObjectProperty(item.unrealizedPnl)
    val commission = SimpleObjectProperty(item.commission)
    val netPnl = SimpleObjectProperty(item.netPnl)

    fun update(item: TradeItemState) {
        tradeDb = item.trade
        openPositions = item.openPositions
        date.setIfChanged(item.date?.toString())
        name.setIfChanged(item.trade.getName())
        strategie.setIfChanged(item.trade.getStrategy()?.name)
        state.setIfChanged(item.trade.getState())
        symbol.setIfChanged(item.symbols)
        realizedPnl.setIfChanged(item.realizedPnl)
        unrealizedPnl.setIfChanged(item.unrealizedPnl)
        commission.setIfChanged(item.commission)
        netPnl.setIfChanged(item.netPnl)
    }
}
