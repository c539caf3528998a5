package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.entity.StrategyDB

import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleStringProperty

/**
 * One row in the strategies table. Holds its own observable properties, which
 * [refresh] re-reads from [db].
 */
class StrategyRow(val db: StrategyDB) {
    val nameProperty = SimpleStringProperty(db.name)
    /**
     * This is the size of db.trades when the row was built and is only updated by refresh.
     */
    val tradeCountProperty = SimpleIntegerProperty(db.trades.size)
    val archivedProperty = SimpleBooleanProperty(db.archived)

    /**
     * The properties copy values from db and do not follow it, so call this after db changes.
     */
    fun refresh() {
        nameProperty.set(db.name)
        archivedProperty.set(db.archived)
        tradeCountProperty.set(db.trades.size)
    }
}
