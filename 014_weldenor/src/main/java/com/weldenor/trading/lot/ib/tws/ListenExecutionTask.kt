/*
 * Listens to a TWS connection and turns its execution and commission messages into stored account
 * executions for the given user. When collection starts, it first imports executions that TWS
 * already reports but that have no stored record with a matching exec id. Afterwards it handles
 * live messages: execution details are imported and commission reports update stored executions.
 * Executions with security type BAG or CASH are skipped on both paths.
 */
package com.weldenor.trading.lot.ib.tws

import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.command.AutoOpenOrdersCommand
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.entity.query.QAccountExecutionDB
import com.weldenor.trading.lot.ib.entity.eqIbFlexExecId
import com.weldenor.tradng.lot.common.task.AbstractTask
import com.weldenor.tradng.lot.common.task.TaskMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onStart
import org.slf4j.LoggerFactory

class ListenExecutionTask(
    val user: UserDB,
    val connection: TwsConnection,
    parentJob: Job,
) : AbstractTask("Listen TWS Executions...", parentJob) {
    companion object {
        val logger = LoggerFactory.getLogger(ListenExecutionTask::class.java)
    }

    override fun getMode(): TaskMode {
        return TaskMode.BACKGROUND
    }

    /**
     * coroutineScope keeps execute suspended while the flow is collected. The onStart block runs
     * before any live message reaches collect, so the backlog is imported first.
     */
    override suspend fun execute(): Unit = coroutineScope {
        connection
            .autoOpenOrders(true)
            .onStart {
                // Import executions already reported by TWS that are not stored yet
                connection
                    .getExecutions()
                    .filterNot { it.secType in listOf("BAG", "CASH") }
                    .filter { QAccountExecutionDB().eqIbFlexExecId(it.execId).findOne() == null }
                    .forEach { ked ->
                        val contracts = connection.contractDetails(Contract(conId = ked.conId))
                        // If the contract lookup returns no details, this execution is skipped
                        // without importing anything, and the loop moves on to the next one.
                        if (contracts.isEmpty()) return@forEach
                        ImportAccountExecutionFromHistoricalTwsExecutionCmd(user, contracts, ked).execute()
                    }

            }
            .filter { !(it is AutoOpenOrdersCommand.ExecutionDetail && it.content.secType in listOf("BAG", "CASH")) }
            .collect { received ->
                if (received is AutoOpenOrdersCommand.ExecutionDetail) {
                    val ked = received.content
                    val contracts = connection.contractDetails(Contract(conId = ked.conId))
                    if (contracts.isEmpty()) return@collect
                    ImportAccountExecutionFromTwsExecutionCmd(user, contracts, ked).execute()
                } else if (received is AutoOpenOrdersCommand.CommissionReportMessage) {
                    // Commission reports go to their own update command. Other message types from
                    // the flow pass the filter but are ignored here.
                    UpdateAccountExecutionTwsCommissionReportCmd(received.content).execute()
                }
            }
    }
}
