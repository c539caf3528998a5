/*
 * Imports one live TWS execution-details response into the local store. It matches or creates the
 * AccountDB by IB account id and the AccountExecutionDB by TWS exec id, falling back to contract
 * id, size, price and account. A matched execution raises AccountExecutionUpdatedEvent, while
 * newly created records raise the list-level updated events. The execution's fields are then
 * overwritten from the response, with the raw TWS side and time converted through
 * Side.fromTwsApiRequired and fromTwsToInstant. Everything, including generic containers, is saved
 * in one saveAll call, and execute returns the result of collectEvents around this work.
 */
package com.weldenor.trading.lot.ib.tws

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.fromTwsToInstant
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.ExecutionDetailsResponse
import com.weldenor.trading.ib.tws.api.type.Side
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.AccountExecutionDB
import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QAccountExecutionDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.AccountExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.impl.AccountExecutionsUpdatedEvent
import com.weldenor.trading.lot.business.event.impl.AccountsUpdatedEvent
import com.weldenor.trading.lot.ib.entity.eqIbAccountId
import com.weldenor.trading.lot.ib.entity.setIbAccountId
import com.weldenor.trading.lot.ib.entity.eqIbTwsExecId
import com.weldenor.trading.lot.ib.entity.eqConId
import com.weldenor.trading.lot.ib.entity.setIbConId
import com.weldenor.trading.lot.ib.entity.setIbTwsExecId

import io.ebean.DB

class ImportAccountExecutionFromTwsExecutionCmd(
    val user: UserDB,
    val contracts: List<ContractDetailsResponse>,

    val event: ExecutionDetailsResponse,
) {
    fun execute(): Int = collectEvents {
        // require throws before any lookup when the contract list is empty or holds more than one
        // entry.
        require(contracts.size == 1) { "Expected 1 contract, got ${contracts.size}" }
        val contract = contracts.first()

        // Account creation is deferred: the new AccountDB is only persisted by the saveAll at the
        // end.
        val account = QAccountDB().eqIbAccountId(event.account).findOne() ?: run {
            event(AccountsUpdatedEvent)

            AccountDB().also {
                it.caption = event.account
                it.setIbAccountId(event.account)
                it.user = user
                it.broker = "ib"
            }
        }

        // Look up by TWS execution id first, then fall back to matching contract, size, price and account
        val accountExecution =
            (QAccountExecutionDB().eqIbTwsExecId(event.execId).findOne() ?: QAccountExecutionDB()
                .eqConId(event.conId).size.eq(event.shares).price.eq(event.price.toMinScale()).account.eq(account).findOne())
                ?.also {
                    // These field names match the properties reassigned in the run block below.
                    event(
                        AccountExecutionUpdatedEvent(
                            it,
                            "ibTwsExec",
                            "price",
                            "currency",
                            "size",
                            "executionTimestamp",
                            "multiplier",
                            "ibExecId",
                        )
                    )
                } ?: run {
                AccountExecutionDB().also {
                    it.account = account
                    // Adding the new execution to account.executions keeps the in-memory account
                    // consistent with the child's back-reference.
                    account.executions += it
                    event(AccountExecutionsUpdatedEvent)
                }
            }

        accountExecution.run {
            // The fallback lookup compares the price at minimum scale, matching the stored price
            // reduced to minimum scale.
            price = event.price.toMinScale()
            currency = event.currency
            // fromTwsApiRequired turns the raw side into a Side; BUY keeps shares positive and any
            // other side negates them, so selling 5 stores -5.
            size = event.shares.times(if (Side.fromTwsApiRequired(event.side) == Side.BUY) 1.toXBigNum() else (-1).toXBigNum())
            // The raw TWS time value is converted to an Instant before it is stored.
            executionTimestamp = event.time.fromTwsToInstant()

            // A null multiplier falls back to one.
            multiplier = event.multiplier ?: XBigNum.ONE

            // The stored contract id comes from the single contract detail, not from the response.
            setIbConId(conId = contract.conId)
            setIbTwsExecId(execId = event.execId)
        }
        // listOfNotNull drops null generic containers, and each container's values are spread into
        // the same batch so they are saved together with their owners.
        DB.saveAll(
            listOfNotNull(
                account,
                accountExecution,
                account.genericContainer,
                accountExecution.genericContainer,
                *(account.genericContainer?.values ?: emptyList()).toTypedArray(),
                *(accountExecution.genericContainer?.values ?: emptyList()).toTypedArray(),
            )
        )
    }
}
