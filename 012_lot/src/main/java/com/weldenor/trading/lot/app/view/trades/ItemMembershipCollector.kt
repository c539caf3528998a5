/*
 * Tells downstream, for each item list emitted, whether the given item is in it.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class ItemMembershipCollector(val collector: FlowCollector<Boolean>, val item: ItemBasic?) :
    FlowCollector<List<ItemBasic>> {

    override suspend fun emit(value: List<ItemBasic>) {
        // Equality decides membership, and a null item never matches the non-null list elements.
        collector.emit(value.contains(item))
    }
}
