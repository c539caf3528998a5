/*
 * Drives the order message label from the UI state until the calling coroutine is cancelled.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun bindOrderMessage(
    state: StateFlow<PreEarningsController.UiState>,
    orderMessage: Label
) {
    // OrderMessageCollector gets the first flag and then only changes of it.
    OrderStateFlow(state).distinctUntilChanged().collect(OrderMessageCollector(orderMessage))
}
