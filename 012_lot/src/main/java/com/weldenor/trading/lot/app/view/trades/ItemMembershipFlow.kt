/*
 * Turns a flow of item lists into a flow of Booleans, one per list, marking the item's presence.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ItemMembershipFlow(val source: Flow<List<ItemBasic>>, val item: ItemBasic?) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection starts a new collection of the source, so no state is shared between
        // collectors.
        source.collect(collector = ItemMembershipCollector(collector, item))
    }
}
