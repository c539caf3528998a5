/*
 * Stores the given outcome in the pane's success property.
 */
package com.weldenor.trading.lot.app.view.strategy

suspend fun ZeroDTEDaily1415Pane.successFct(value: Boolean) {
    successProperty.value = value
}
