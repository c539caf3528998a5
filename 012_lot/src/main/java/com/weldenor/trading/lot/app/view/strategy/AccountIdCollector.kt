/*
 * Forwards each received state's account id to the wrapped collector; a value that is not a
 * TitanState throws ClassCastException.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AccountIdCollector <T> (private val downstream: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as TitanState).accountId)
    }
}
