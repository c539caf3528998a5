package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.business.strategy.MusterdepotEntry

/**
 * Immutable snapshot describing the Titan view state.
 *
 * @property positions Musterdepot entries.
 * @property orders Order rows.
 * @property scaleFactor Text-field backed scale factor value.
 * @property accountId Selected account identifier.
 * @property source Active data source.
 * @property transmit Whether order transmission is enabled.
 * @property running Whether the strategy is running.
 * @property message Status message.
 * @property connected Whether the connection is established.
 * @property loadError Optional load error message.
 */
internal data class TitanState(
    val positions: List<MusterdepotEntry> = emptyList(),
    val orders: List<TitanOrderItem> = emptyList(),
    val scaleFactor: LotTextFieldState<Double> = LotTextFieldState(),
    val accountId: String? = null,
    val source: TitanSource = TitanSource.TWS,
    val transmit: Boolean = false,
    val running: Boolean = false,
    val message: String = "",
    val connected: Boolean = false,
    val loadError: String? = null,
)
