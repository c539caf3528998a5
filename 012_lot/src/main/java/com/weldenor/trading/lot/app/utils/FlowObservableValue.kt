/*
 * Lets holders of a flow-backed observable stop its collection.
 */
package com.weldenor.trading.lot.app.utils

interface FlowObservableValue {
    fun dispose()
}
