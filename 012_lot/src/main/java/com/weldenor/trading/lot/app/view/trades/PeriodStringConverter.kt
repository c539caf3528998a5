package com.weldenor.trading.lot.app.view.trades

import javafx.util.StringConverter

/** Renders a [TradesPeriod] as its localized label; converting back is not supported. */
class PeriodStringConverter : StringConverter<TradesPeriod>() {
    /**
     * A null period or one without a label key renders as an empty string.
     */
    override fun toString(period: TradesPeriod?): String = period?.labelKey?.let { tradesString(it) } ?: ""

    /**
     * Always null, so typed text never selects a period; choices come only from the list.
     */
    override fun fromString(string: String?): TradesPeriod? = null
}
