package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/*
 * The Opening Stock screen's state followers. Each suspends while the state flow emits and
 * touches its label on the FX thread only when the mapped value changes.
 */

/** The description turns red while the strategy reports an error. */
internal suspend fun OpeningStockView.watchDescription(description: Label) = state
    .map { it.error }
    .distinctUntilChanged()
    .collect { fx { description.pseudoClassStateChanged(errorPClass, it) } }

/** The description shows only while there is a message. */
internal suspend fun OpeningStockView.watchDescriptionState(description: Label) = state
    .map { it.message != null }
    .distinctUntilChanged()
    .collect { fx { description.isVisible = it } }

/** The status lines show only while there are any. */
internal suspend fun OpeningStockView.watchTrades(trades: Label) = state
    .map { it.tradesList.isNotEmpty() }
    .distinctUntilChanged()
    .collect { fx { trades.isVisible = it } }

/** Follows the controller's alerts for as long as the screen lives. */
internal suspend fun OpeningStockView.watchOpeningState() = collectAlerts()
