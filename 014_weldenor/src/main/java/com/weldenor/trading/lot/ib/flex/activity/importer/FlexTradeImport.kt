/*
 * Turns one Flex Trade record into a stored AccountExecutionDB. Cash trades are skipped. For other
 * trades, an execution is looked up by transaction type and a derived exec id, created if missing,
 * filled from the trade and saved. symbols maps conid to symbol, and oeaes supply settlement
 * amounts for option assignments and exercises. executionOrders is shared across calls and gives
 * each trade a running number per day, so callers must pass trades in the order they should be
 * numbered. The collector is told whether an execution was added or updated.
 */
package com.weldenor.trading.lot.ib.flex.activity.importer

import com.weldenor.trading.common.toLocalDate
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.AccountExecutionDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QAccountExecutionDB
import com.weldenor.trading.lot.business.event.EventCollector
import com.weldenor.trading.lot.business.event.impl.AccountExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.impl.AccountExecutionsUpdatedEvent
import com.weldenor.trading.lot.ib.entity.eqIbAccountId
import com.weldenor.trading.lot.ib.entity.findIbTransactionTypeAndFlexExecId
import com.weldenor.trading.lot.ib.entity.ibConId
import com.weldenor.trading.lot.ib.entity.ibFlexExecId
import com.weldenor.trading.lot.ib.entity.ibTransactionType
import com.weldenor.trading.lot.ib.flex.activity.xml.OptionEAE
import com.weldenor.trading.lot.ib.flex.activity.xml.Trade

import io.ebean.DB

import kotlinx.datetime.LocalDate

import org.slf4j.LoggerFactory

class FlexTradeImport(
    val trade : Trade,
    val symbols : Map<Int, String>,
    val oeaes : List<OptionEAE>,
    val executionOrders : MutableMap<LocalDate, Long>
) {
    companion object {
        private val logger = LoggerFactory.getLogger(FlexTradeImport::class.java)
    }

    /**
     * Cash trades return null, which leaves both the database and executionOrders untouched.
     */
    fun execute(collector : EventCollector): AccountExecutionDB? = if (trade.assetCategory == "CASH") {
        logger.debug("Ignoring cash trade: {}", trade)

        null
    } else {
        // The !! throws if no account has this IB account id.
        val account = QAccountDB().eqIbAccountId(trade.accountId).findOne()!!

        // ExchTrade is keyed by ibExecID, and BookTrade by "conid dateTime". Any other type aborts
        // the import through error().
        var accountExecution = if (trade.transactionType == "ExchTrade") {
            QAccountExecutionDB.findIbTransactionTypeAndFlexExecId("TRANSACTION_TYPE_EXCHANGE_TRADE", trade.ibExecID)
        } else if (trade.transactionType == "BookTrade") {
            QAccountExecutionDB.findIbTransactionTypeAndFlexExecId(
                "TRANSACTION_TYPE_BOOK_TRADE",
                "${trade.conid} ${trade.dateTime}"
            )
        } else error("Unknown transaction type: ${trade.transactionType} for trade: $trade")

        // A new execution is linked from both sides, and the collection-level event is raised.
        if (accountExecution == null) {
            accountExecution = AccountExecutionDB()
            accountExecution.account = account
            account.executions += accountExecution

            if (trade.transactionType == "ExchTrade") {
                accountExecution.ibTransactionType = "TRANSACTION_TYPE_EXCHANGE_TRADE"
                accountExecution.ibFlexExecId = trade.ibExecID
            } else {
                accountExecution.ibTransactionType = "TRANSACTION_TYPE_BOOK_TRADE"
                accountExecution.ibFlexExecId = "${trade.conid} ${trade.dateTime}"
            }

            collector.event(AccountExecutionsUpdatedEvent)
        } else {
            // For an existing execution, the event names the fields that are overwritten below.
            collector.event(
                AccountExecutionUpdatedEvent(accountExecution,
                    arrayOf("ibFlexExecId",
                        "ibConId",
                        "size",
                        "price",
                        "commission",
                        "multiplier",
                        "currency",
                        "executionTimestamp",
                        "symbol"
                    )
                )
            )
        }

        // Counts trades per calendar day, so the first trade on a date gets 1 and the second gets
        // 2. A re-imported execution is renumbered on every run.
        val executionOrder = executionOrders.compute(trade.dateTime.toLocalDate()) { _, e -> (e ?: 0L) + 1L }!!
        accountExecution.executionOrder = executionOrder

        accountExecution.ibConId = trade.conid
        // Throws if the trade's conid has no entry in symbols.
        accountExecution.symbol = symbols[trade.conid]!!
        accountExecution.size = trade.quantity
        accountExecution.multiplier = trade.multiplier
        accountExecution.price = trade.tradePrice.toMinScale()
        accountExecution.commission = trade.ibCommission
        accountExecution.executionTimestamp = trade.dateTime
        accountExecution.reportDate = trade.reportDate
        accountExecution.currency = trade.currency

        // Only OptionEAE rows with the same non-null tradeID and a non-zero realizedPnl count.
        // Assignment and Exercise both store the negated mtmPnl, so an mtmPnl of 150 gives a
        // settlement of -150. If several rows match, the last one wins.
        oeaes.filter { oeae -> oeae.tradeID != null && oeae.tradeID == trade.tradeID }.forEach { oeae ->
            if (oeae.realizedPnl != XBigNum.ZERO) {
                when (oeae.transactionType) {
                    "Assignment" -> {
                        accountExecution.settlement = (-1).toXBigNum() * oeae.mtmPnl
                    }
                    "Exercise" -> {
                        accountExecution.settlement = (-1).toXBigNum() * oeae.mtmPnl
                    }
                    else -> { }
                }
            }
        }

        // The generic container and its values are saved together with the execution.
        // listOfNotNull drops the container when there is none.
        val gc = accountExecution.genericContainer
        val values = gc?.values ?: listOf()

        DB.saveAll(listOfNotNull(accountExecution, gc, *values.toTypedArray()))

        accountExecution
    }
}
