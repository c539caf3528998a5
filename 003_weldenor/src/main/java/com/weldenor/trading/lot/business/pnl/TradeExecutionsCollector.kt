/*
 * Turns each upstream value into a fresh database lookup of one trade by UUID and forwards that
 * trade's executions downstream; the value is ignored and serves only as a trigger.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.FlowCollector

class TradeExecutionsCollector<T>(
    private val downstream: FlowCollector<List<ExecutionDB>>,
    private val tradeUuid: Uuid,
) : FlowCollector<T>, EnhancedTransactional {

    companion object {
        private val profileLocation = ProfileLocation.create()
    }

    override suspend fun emit(value: T) {
        val db = QTradeDB()
            .setProfileLocation(profileLocation)
            .uuid.eq(tradeUuid)
            .findOne()

        // A trade that is not found still emits, as an empty list.
        val executions = db?.getExecutions() ?: emptyList()
        downstream.emit(executions)
    }
}
