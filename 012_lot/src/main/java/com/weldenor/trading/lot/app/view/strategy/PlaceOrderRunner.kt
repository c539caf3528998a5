/*
 * Reads the quantity, account id and transmit flag from the pane each time it runs, then passes
 * them to the pane's placeOrder.
 */
package com.weldenor.trading.lot.app.view.strategy

class PlaceOrderRunner(private val pane: ZeroDTEDaily1415Pane) {
    suspend fun execute() {
        val quantity = pane.quantityProperty.value
        val accountId = pane.accountIdProperty.get()
        val transmit = pane.transmitProperty.get()
        pane.placeOrder(quantity, accountId, transmit)
    }
}
