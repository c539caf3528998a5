/*
 * Converts each incoming string into a FilterSectionPredicate over accounts and passes it straight
 * to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.AccountDB
import java.util.function.Predicate
import kotlinx.coroutines.flow.FlowCollector

class AccountPredicateCollector(
    private val downstream: FlowCollector<Predicate<AccountDB>>
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        // Suspends until downstream accepts the predicate, so the predicates keep the order of the
        // strings.
        downstream.emit(FilterSectionPredicate(value))
    }
}
