/*
 * Boolean view of an account key flow: each collect runs the source again and maps every key
 * through AccountMissingCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.AccountKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountMissingFlow(private val source: Flow<AccountKey?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AccountMissingCollector(collector))
    }
}
