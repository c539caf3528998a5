/*
 * Marks the pane as no longer running by clearing its running flag.
 */
package com.weldenor.trading.lot.app.view.strategy

suspend fun ZeroDTEDaily1415Pane.finishFct() {
    runningProperty.value = false
}
