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
     * Plain fields, not properties, since no table column binds them.
     */
    var tradeDb: TradeDB = item.trade
        private set
    var openPositions: List<OpenPositionView> = item.openPositions
        private set
    val date = SimpleStringProperty(item.date?.toString())
    val name = SimpleStringProperty(item.trade.name)
    val strategie = SimpleStringProperty(item.trade.strategy?.name)
    val state = SimpleObjectProperty(item.trade.state)
    val symbol = SimpleStringProperty(item.symbols)
    val realizedPnl = SimpleObjectProperty(item.realizedPnl)
    val unrealizedPnl = SimpleObjectProperty(item.unrealizedPnl)
    val commission = SimpleObjectProperty(item.commission)
    val netPnl = SimpleObjectProperty(item.netPnl)

    /**
     * Reuses this row for a new snapshot of the same row position. Plain fields are replaced
     * always, so the stored trade and positions follow the latest snapshot.
     */
    fun update(item: TradeItemState) {
        tradeDb = item.trade
        openPositions = item.openPositions
        // Each property is set only on change, so listeners and cell redraws fire only for values
        // that actually differ.
        setIfChanged(date, item.date?.toString())
        setIfChanged(name, item.trade.name)
        setIfChanged(strategie, item.trade.strategy?.name)
        setIfChanged(state, item.trade.state)
        setIfChanged(symbol, item.symbols)
        setIfChanged(realizedPnl, item.realizedPnl)
        setIfChanged(unrealizedPnl, item.unrealizedPnl)
        setIfChanged(commission, item.commission)
        setIfChanged(netPnl, item.netPnl)
    }
}
