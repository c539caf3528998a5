/*
 * On every Unit signal, loads the strategy with the stored UUID through an Ebean query and emits
 * the executions of all its trades, flattened into one list.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional
import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.Uuid

class StrategyExecutionsCollector(
    private val downstream: FlowCollector<List<ExecutionDB>>,
    private val strategyUuid: Uuid
) : FlowCollector<Unit>, EnhancedTransactional {
    override suspend fun emit(value: Unit) {
        val dbObj = QStrategyDB().setProfileLocation(profileLocation)
            .uuid.eq(strategyUuid)
            .findOne()
        // A missing strategy or null trades still produces one emission, an empty list, per
        // signal.
        val mapped = dbObj?.trades?.flatMap { it.getExecutions() } ?: emptyList()
        downstream.emit(mapped)
    }

    companion object {
        /**
         * Created once and shared by every instance's query.
         */
        private val profileLocation =
            ProfileLocation.create()
    }
}
