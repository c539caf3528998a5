/*
 * Sends the accountId of each TitanState it receives to a collector of strings.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class AccountIdEmitter<T : Any>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A value that is not a TitanState fails this cast with ClassCastException, so nothing
        // reaches downstream.
        downstream.emit(
            (value as TitanState).accountId
        )
    }
}
