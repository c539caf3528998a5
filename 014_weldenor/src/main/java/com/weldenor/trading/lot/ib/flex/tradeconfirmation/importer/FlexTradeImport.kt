/*
 * Maps one trade confirmation onto an account execution record, reusing an existing record or
 * creating a new one. Cash trades are skipped. For exchange and book trades it first looks for a
 * record already stamped with the trade's flex id; failing that, it takes an unstamped execution
 * with the same contract, size, price and account. The chosen record is overwritten with the
 * trade's fields, an event is emitted, and the record is saved with its generic container.
 */
package com.weldenor.trading.lot.ib.flex.tradeconfirmation.importer

import com.weldenor.trading.lot.business.entity.AccountExecutionDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QAccountExecutionDB
import com.weldenor.trading.lot.business.event.EventCollector
import com.weldenor.trading.lot.business.event.impl.AccountExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.impl.AccountExecutionsUpdatedEvent
import com.weldenor.trading.lot.ib.entity.eqIbAccountId
import com.weldenor.trading.lot.ib.entity.eqConId
import com.weldenor.trading.lot.ib.entity.eqIbFlexExecId
import com.weldenor.trading.lot.ib.entity.eqIbTransactionType
import com.weldenor.trading.lot.ib.entity.isNullIbFlexExecId
import com.weldenor.trading.lot.ib.entity.isNullIbTransactionType
import com.weldenor.trading.lot.ib.entity.ibConId
import com.weldenor.trading.lot.ib.entity.ibFlexExecId
import com.weldenor.trading.lot.ib.entity.ibTransactionType
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml.TradeConfirm

import io.ebean.DB

import org.slf4j.LoggerFactory

class FlexTradeImport(val tradeConfirm: TradeConfirm, val symbols: Map<Int, String>) {

    companion object {
        private val logger = LoggerFactory.getLogger(FlexTradeImport::class.java)
    }

    fun execute(collector: EventCollector): AccountExecutionDB? {
        // Trades with asset category CASH produce no execution, and the caller gets null.
        if (tradeConfirm.assetCategory == "CASH") {
            logger.debug("Ignoring cash trade: {}", tradeConfirm)
            return null
        }
        // The non-null assertion relies on the account import having already run for this account
        // id; without it this throws.
        val account = QAccountDB().eqIbAccountId(tradeConfirm.accountId).findOne()!!
        // otherwise fall back to the latest matching execution not yet linked to a flex record
        val accountExecution = when (tradeConfirm.transactionType) {
            "ExchTrade" -> {
                // Exchange trades are matched by their execution id alone. When several unstamped
                // candidates match the fallback, the one with the newest execution timestamp wins.
                QAccountExecutionDB()
                    .eqIbTransactionType("TRANSACTION_TYPE_EXCHANGE_TRADE")
                    .eqIbFlexExecId(tradeConfirm.execId)
                    .findOne() ?: QAccountExecutionDB()
                    .isNullIbTransactionType()
                    .isNullIbFlexExecId()
                    .eqConId(tradeConfirm.conid)
                    .size.eq(tradeConfirm.quantity)
                    .price.eq(tradeConfirm.price.toMinScale())
                    .account.eq(account)
                    .orderBy().executionTimestamp.desc().findList().firstOrNull()
            }

            "BookTrade" -> {
                // Book trades have no execution id here, so the trade's timestamp string serves as
                // their flex id. Because a timestamp alone is not distinctive, the match is also
                // narrowed by contract id and account.
                QAccountExecutionDB()
                    .eqIbTransactionType("TRANSACTION_TYPE_BOOK_TRADE")
                    .eqIbFlexExecId(tradeConfirm.dateTime.toString())
                    .eqConId(tradeConfirm.conid)
                    .account.eq(account)
                    .findOne() ?: QAccountExecutionDB()
                    .isNullIbTransactionType()
                    .isNullIbFlexExecId()
                    .eqConId(tradeConfirm.conid)
                    .size.eq(tradeConfirm.quantity)
                    .price.eq(tradeConfirm.price.toMinScale())
                    .account.eq(account)
                    .orderBy().executionTimestamp.desc().findList().firstOrNull()
            }

            else -> {
                // Any other transaction type aborts the import with an exception. This is why the
                // stamping switch further down needs no else branch.
                error("Unknown transaction type: ${tradeConfirm.transactionType} for trade: $tradeConfirm")
            }
        }
        // An execution not yet linked to a flex record is later stamped with the trade's fields,
        // including ibTransactionType and ibFlexExecId, so a re-import matches it by its flex id.
        var accountExecution1 = accountExecution
        if (accountExecution1 == null) {
            accountExecution1 = AccountExecutionDB()
            accountExecution1.account = account
            account.executions.add(accountExecution1)
            // A newly created execution is attached to the account's execution list and reported
            // with a list-level event. A reused one gets a per-record event naming the changed
            // properties.
            collector.event(AccountExecutionsUpdatedEvent)
        } else {
            collector.event(
                AccountExecutionUpdatedEvent(
                    accountExecution1,
                    "symbol",
                    "ibExecId",
                    "ibConId",
                    "size",
                    "price",
                    "commission",
                    "multiplier",
                    "currency",
                    "executionTimestamp"
                )
            )
        }
        when (tradeConfirm.transactionType) {
            "ExchTrade" -> {
                accountExecution1.ibTransactionType = "TRANSACTION_TYPE_EXCHANGE_TRADE"
                accountExecution1.ibFlexExecId = tradeConfirm.execId
            }

            "BookTrade" -> {
                accountExecution1.ibTransactionType = "TRANSACTION_TYPE_BOOK_TRADE"
                accountExecution1.ibFlexExecId = tradeConfirm.dateTime.toString()
            }
        }
        accountExecution1.ibConId = tradeConfirm.conid
        // A conid missing from the section's symbol map throws here, before anything is saved for
        // this trade.
        accountExecution1.symbol = symbols[tradeConfirm.conid] ?: error(
            "Kein Symbol für conid = ${tradeConfirm.conid} ${tradeConfirm.symbol} gefunden"
        )
        accountExecution1.size = tradeConfirm.quantity
        // The price is normalised with toMinScale exactly as in the fallback queries, so a later
        // equality match on price compares like with like.
        accountExecution1.price = tradeConfirm.price.toMinScale()
        accountExecution1.commission = tradeConfirm.commission
        accountExecution1.multiplier = tradeConfirm.multiplier
        accountExecution1.currency = tradeConfirm.currency
        accountExecution1.executionTimestamp = tradeConfirm.dateTime
        // The record is saved together with its generic container and that container's values,
        // mirroring how accounts are saved.
        DB.saveAll(
            listOfNotNull(
                accountExecution1,
                accountExecution1.genericContainer,
                *(accountExecution1.genericContainer?.values ?: emptyList()).toTypedArray()
            )
        )
        return accountExecution1
    }
}
