/*
 * Turns the shared TWS response stream into a flow of account snapshots and later updates for one
 * subscription. Collecting the returned flow writes the subscribe request once the shared flow is
 * subscribed, and completion writes the matching unsubscribe request. Account and portfolio values
 * are buffered per account name until that account's download end arrives, then emitted as one
 * list each. Values arriving after that are emitted one by one, and time updates pass straight
 * through.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqAccountUpdatesRequest
import com.weldenor.trading.ib.tws.api.response.AccountDownloadEndResponse
import com.weldenor.trading.ib.tws.api.response.PortfolioValueResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.UpdateAccountTimeResponse
import com.weldenor.trading.ib.tws.api.response.UpdateAccountValueResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription

/**
 * Kommando zum Anfordern und Empfangen von Accountdaten.
 * Kann über [account] auf einzelne Unterkonten begrenzt werden.
 * Der Rückgabewert ist ein Flow aus [FlowItem] Subtypen.
 * Die angeforderten Daten werden im selben Response Flow übertragen.
 */
data class AccountUpdatesCommand(val account: String? = null) : TwsCommand<Flow<AccountUpdatesCommand.FlowItem>> {

    /**
     * The list types carry the values buffered up to an account's download end; the single-value
     * types carry responses that arrive after it.
     */
    data class PortfolioValues(val portfolioValue: List<PortfolioValueResponse>) : FlowItem
    data class PortfolioValueUpdate(val portfolioValue: PortfolioValueResponse) : FlowItem
    data class AccountValues(val values: List<UpdateAccountValueResponse>) : FlowItem
    data class AccountValueUpdate(val response: UpdateAccountValueResponse) : FlowItem
    data class TimeUpdate(val time: String?) : FlowItem
    /**
     * Das Interface beschreibt, welche Eintrage vom Flow emittiert werden.
     */
    sealed interface FlowItem

    /**
     * The buffers, the ended set and the flag below are created once per execute call and captured
     * by the returned flow.
     */
    override suspend fun execute(streamToTws: TwsOutputStream, responseFlow: SharedFlow<Result<TwsResponse>>, state: TwsCommunicationState): Flow<FlowItem> {
        // Account names whose download end has been seen; null stands for an end reported without
        // an account name.
        val endedAccounts = mutableSetOf<String?>()
        // Keyed by account name, with null for responses that lack one; an entry is removed when
        // its account's download end is handled.
        val portfolioValues = mutableMapOf<String?, MutableList<PortfolioValueResponse>>()
        val accountValues = mutableMapOf<String?, MutableList<UpdateAccountValueResponse>>()
        var subscribed = false

        return flow {
            responseFlow
                .onSubscription {
                    // Written inside onSubscription, after the collector is registered on the
                    // shared flow, so responses to this request cannot arrive before anyone
                    // listens.
                    RequestParser.writeRequest(streamToTws, ReqAccountUpdatesRequest(true, account), state)
                    subscribed = true
                }
                .dewrapExceptionAndThrow()
                .onCompletion {
                    // onCompletion runs on normal end, failure and cancellation; the flag keeps an
                    // unsubscribe from being written when the subscribe request never was.
                    if (subscribed) {
                        unsubscribeQuietly {
                            RequestParser.writeRequest(streamToTws, ReqAccountUpdatesRequest(false, account), state)
                        }
                    }
                }
                .collect {
                    // Responses of any other type are ignored.
                    when (it) {
                        is PortfolioValueResponse -> {
                            // Ohne Accountnamen gilt der Download als beendet, sobald irgendein Account beendet ist
                            val anyAccountEnded = it.accountName?.let { name -> endedAccounts.contains(name) } ?: endedAccounts.isNotEmpty()
                            if (anyAccountEnded) {
                                // Example: once "U1" has ended, a portfolio value for "U1" or one
                                // without a name is emitted at once instead of buffered.
                                emit(PortfolioValueUpdate(it))
                            } else {
                                portfolioValues.getOrPut(it.accountName) { mutableListOf() }.add(it)
                            }
                        }

                        is UpdateAccountValueResponse -> {
                            // Same buffering rule as for portfolio values.
                            val anyAccountEnded = it.accountName?.let { name -> endedAccounts.contains(name) } ?: endedAccounts.isNotEmpty()
                            if (anyAccountEnded) {
                                emit(AccountValueUpdate(it))
                            } else {
                                accountValues.getOrPut(it.accountName) { mutableListOf() }.add(it)
                            }
                        }

                        is AccountDownloadEndResponse -> {
                            val reportedAccountName = it.accountName
                            // A second download end for the same name makes require throw
                            // IllegalArgumentException, which ends the collection and triggers the
                            // unsubscribe in onCompletion.
                            require(endedAccounts.add(reportedAccountName)) { "Doppeltes accountDownloadEnd für $reportedAccountName" }
                            // Die Account Values und Portfolio Values enthalten den Accountnamen und
                            // AccountDownloadEndResponse ebenfalls.
                            // Es kann aber passieren, dass der Account Name in allen Werten fehlt.
                            // In diesem Fall soll es jedoch nur einen Account geben.
                            val vals = accountValues.remove(reportedAccountName) ?: accountValues.remove(null) ?: listOf()
                            // Both lists are emitted, account values first, even when they are
                            // empty.
                            emit(AccountValues(vals))

                            // Example: values buffered under null and an end for "U1":
                            // remove("U1") yields null, so the null-keyed list is taken and
                            // removed.
                            val portVals = portfolioValues.remove(reportedAccountName) ?: portfolioValues.remove(null) ?: listOf()
                            emit(PortfolioValues(portVals))
                        }

                        is UpdateAccountTimeResponse -> {
                            // Time updates are never buffered and are emitted whether or not any
                            // download has ended.
                            emit(TimeUpdate(it.time))
                        }

                        else -> { }
                    }
                }
        }
    }
}
