/*
 * Sends an order through the controller's strategy, using the view state's quantity, transmit flag
 * and first previewed contract.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Desk

suspend fun placeOrderFromState(
    desk: Desk,
    controller: ZeroDTEClosingPutViewController,
    state: ZeroDTEClosingPutViewState
) {
    controller.strategy.placeOrder(
        desk = desk,
        quantity = state.quantity,
        transmit = state.transmit,
        option = state.strategyState.orderPreview?.contracts?.firstOrNull()
    )
}
