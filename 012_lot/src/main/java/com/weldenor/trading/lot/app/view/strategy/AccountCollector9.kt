/*
 * Wraps a Boolean collector so each upstream value, cast to a nullable account key, is forwarded
 * as whether it is null.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.AccountKey

import kotlinx.coroutines.flow.FlowCollector

internal class AccountCollector9<in T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    // Emits true while no account is selected.
    override suspend fun emit(value: T) {
        collector.emit((value as AccountKey?) == null)
    }
}
