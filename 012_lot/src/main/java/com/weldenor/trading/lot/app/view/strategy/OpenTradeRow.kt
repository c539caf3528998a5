/*
 * Holds the observable JavaFX properties for one open-trade table row, built from an
 * OpenTradeRowState snapshot. The constructor seeds each property from the snapshot. Later, update
 * passes every field of a newer snapshot through setIfChanged, and the whole snapshot is kept in
 * stateProperty next to the per-column properties. The companion formats the opened-at instant in
 * the machine's default time zone.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.SmartEntryTradeStatus
import com.weldenor.trading.lot.util.coroutine.setIfChanged
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime

class OpenTradeRow(
    item: OpenTradeRowState,
) {
    /**
     * Carries the whole snapshot, so listeners can reach fields with no column property of their
     * own, such as openOrderCount, netPosition, orderAccount and stock.
     */
    val stateProperty = SimpleObjectProperty(item)
    /**
     * A plain field rather than a property, so replacing the trade notifies no listener.
     */
    var trade: TradeDB = item.trade
        private set
    val strategyName = SimpleStringProperty(item.strategyName)
    val status = SimpleObjectProperty<SmartEntryTradeStatus?>(item.status)
    val openedAt = SimpleObjectProperty<Instant?>(item.openedAt)
    val account = SimpleStringProperty(item.account)
    val symbols = SimpleStringProperty(item.symbols)
    val realizedPnl = SimpleObjectProperty<XBigNum?>(item.realizedPnl)
    val unrealizedPnl = SimpleObjectProperty<XBigNum?>(item.unrealizedPnl)
    val commission = SimpleObjectProperty<XBigNum?>(item.commission)
    val netPnl = SimpleObjectProperty<XBigNum?>(item.netPnl)

    fun update(item: OpenTradeRowState) {
        trade = item.trade
        stateProperty.setIfChanged(item)
        strategyName.setIfChanged(item.strategyName)
        status.setIfChanged(item.status)
        openedAt.setIfChanged(item.openedAt)
        account.setIfChanged(item.account)
        symbols.setIfChanged(item.symbols)
        realizedPnl.setIfChanged(item.realizedPnl)
        unrealizedPnl.setIfChanged(item.unrealizedPnl)
        commission.setIfChanged(item.commission)
        netPnl.setIfChanged(item.netPnl)
    }

    companion object {
        /**
         * Renders day, month and year separated by dots, then hour and minute after a space.
         */
        private val TIMESTAMP_FORMAT: DateTimeFormat<LocalDateTime> =
            LocalDateTime.Format {
                day()
                char('.')
                monthNumber()
                char('.')
                year()
                char(' ')
                hour()
                char(':')
                minute()
            }

        /**
         * A null instant yields an en dash placeholder. Otherwise the instant is shown in the
         * system default zone, so the same trade can print differently on machines set to other
         * zones.
         */
        fun formatOpenedAt(instant: Instant?): String =
            if (instant == null) {
                "\u2013"
            } else {
                TIMESTAMP_FORMAT.format(instant.toLocalDateTime(TimeZone.currentSystemDefault()))
            }
    }
}
