/*
 * Turns a flow of strings into a cold flow of account predicates; each collect call starts a new
 * collection of the source through AccountPredicateCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.AccountDB
import java.util.function.Predicate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountPredicateFlow(private val source: Flow<String>) : Flow<Predicate<AccountDB>> {

    override suspend fun collect(collector: FlowCollector<Predicate<AccountDB>>) {
        source.collect(AccountPredicateCollector(collector))
    }
}
