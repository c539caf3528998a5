/*
 * Styles the status label from view state, forwarding only changes of the error flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun MMSView.collectErrorState(status: Label) {
    IsErrorFlow(state).distinctUntilChanged().collect(ErrorStatusCollector(status))
}
