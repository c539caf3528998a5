/*
 * Turns a flow of optional account keys into a Boolean flow, and each collect runs the source once
 * through AccountCollector9.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.AccountKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccountFlow9(private val flow: Flow<AccountKey?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AccountCollector9(collector))
    }
}
