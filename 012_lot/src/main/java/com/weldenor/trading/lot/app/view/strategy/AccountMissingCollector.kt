/*
 * Emits true downstream for each upstream account key that is null or whose value is null,
 * otherwise false.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.AccountKey
import kotlinx.coroutines.flow.FlowCollector

class AccountMissingCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<AccountKey?> {
    override suspend fun emit(key: AccountKey?) {
        downstream.emit(key?.value == null)
    }
}
