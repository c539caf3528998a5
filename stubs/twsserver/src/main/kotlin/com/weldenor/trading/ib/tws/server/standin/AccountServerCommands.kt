// Stands in for TWS's account services: account summary (reqAccountSummary), account and portfolio updates
// (reqAccountUpdates, reqAccountUpdatesMulti), positions (reqPositions) and P&L (reqPnL, reqPnLSingle), with
// their cancels. Every value is computed from the stand-in's account, cash, positions and prices.
package com.weldenor.trading.ib.tws.server.standin

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.request.CancelAccountSummaryRequest
import com.weldenor.trading.ib.tws.api.request.CancelAccountUpdatesMultiRequest
import com.weldenor.trading.ib.tws.api.request.CancelPnLRequest
import com.weldenor.trading.ib.tws.api.request.CancelPnLSingleRequest
import com.weldenor.trading.ib.tws.api.request.CancelPositionsRequest
import com.weldenor.trading.ib.tws.api.request.ReqAccountSummaryRequest
import com.weldenor.trading.ib.tws.api.request.ReqAccountUpdatesMultiRequest
import com.weldenor.trading.ib.tws.api.request.ReqAccountUpdatesRequest
import com.weldenor.trading.ib.tws.api.request.ReqPnLRequest
import com.weldenor.trading.ib.tws.api.request.ReqPnLSingleRequest
import com.weldenor.trading.ib.tws.api.request.ReqPositionsRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.AccountDownloadEndResponse
import com.weldenor.trading.ib.tws.api.response.AccountSummaryEndResponse
import com.weldenor.trading.ib.tws.api.response.AccountSummaryResponse
import com.weldenor.trading.ib.tws.api.response.AccountUpdateMultiEndResponse
import com.weldenor.trading.ib.tws.api.response.AccountUpdateMultiMessageResponse
import com.weldenor.trading.ib.tws.api.response.PnLResponse
import com.weldenor.trading.ib.tws.api.response.PnLSingleResponse
import com.weldenor.trading.ib.tws.api.response.PositionEndResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.UpdateAccountTimeResponse
import com.weldenor.trading.ib.tws.api.response.UpdateAccountValueResponse
import com.weldenor.trading.ib.tws.server.typedServerCommand
import com.weldenor.trading.ib.tws.test.server.command.TwsServerCommand
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

/** The account's handlers, and the updates a fill pushes to a session's account subscriptions. */
class AccountServerCommands(private val book: StandInState) {

    fun commands(): List<TwsServerCommand<out TwsRequest>> = listOf(
        typedServerCommand<ReqPositionsRequest> { _, state ->
            StandInSessions.of(state).positions = true
            flow {
                positionSnapshot().forEach { emit(it) }
                emit(PositionEndResponse)
            }
        },
        typedServerCommand<CancelPositionsRequest> { _, state ->
            StandInSessions.of(state).positions = false
            emptyFlow()
        },
        typedServerCommand<ReqAccountUpdatesRequest> { request, state ->
            val session = StandInSessions.of(state)
            if (!request.subscribe) {
                session.accountUpdates = null
                emptyFlow()
            } else if (request.account != null && request.account != "" && request.account != book.account) {
                flow { emit(StandInMessages.error(-1, 321, "Error validating request.-'bB' : cause - Invalid account code '${request.account}'")) }
            } else {
                session.accountUpdates = book.account
                flow {
                    accountUpdates(includePortfolio = true).forEach { emit(it) }
                    emit(AccountDownloadEndResponse(book.account))
                }
            }
        },
        typedServerCommand<ReqAccountUpdatesMultiRequest> { request, state ->
            if (request.account != book.account && request.account != "All") {
                flow { emit(StandInMessages.error(request.requestId, 321, "Error validating request.-'bW' : cause - Invalid account code '${request.account}'")) }
            } else {
                StandInSessions.of(state).accountUpdatesMulti[request.requestId] = request.account
                flow {
                    accountMulti(request.requestId, request.modelCode).forEach { emit(it) }
                    emit(AccountUpdateMultiEndResponse(request.requestId))
                }
            }
        },
        typedServerCommand<CancelAccountUpdatesMultiRequest> { request, state ->
            StandInSessions.of(state).accountUpdatesMulti.remove(request.requestId)
            emptyFlow()
        },
        typedServerCommand<ReqAccountSummaryRequest> { request, state ->
            StandInSessions.of(state).accountSummaries[request.requestId] = request.tags ?: ""
            flow {
                accountSummary(request.requestId, request.tags ?: "").forEach { emit(it) }
                emit(AccountSummaryEndResponse(requestId = request.requestId))
            }
        },
        typedServerCommand<CancelAccountSummaryRequest> { request, state ->
            StandInSessions.of(state).accountSummaries.remove(request.requestId)
            emptyFlow()
        },
        typedServerCommand<ReqPnLRequest> { request, state ->
            if (request.account != book.account) {
                flow { emit(StandInMessages.error(request.requestId, 321, "Error validating request.-'ck' : cause - Invalid account code '${request.account}'")) }
            } else {
                StandInSessions.of(state).pnl[request.requestId] = request.account
                flow { emit(pnl(request.requestId)) }
            }
        },
        typedServerCommand<CancelPnLRequest> { request, state ->
            StandInSessions.of(state).pnl.remove(request.requestId)
            emptyFlow()
        },
        typedServerCommand<ReqPnLSingleRequest> { request, state ->
            StandInSessions.of(state).pnlSingle[request.requestId] = request.conId
            flow { emit(pnlSingle(request.requestId, request.conId)) }
        },
        typedServerCommand<CancelPnLSingleRequest> { request, state ->
            StandInSessions.of(state).pnlSingle.remove(request.requestId)
            emptyFlow()
        },
    )

    private fun positionSnapshot() = synchronized(book.lock) {
        book.positions.values.map { StandInMessages.position(book, it) }
    }

    private fun accountUpdates(includePortfolio: Boolean): List<TwsResponse> = synchronized(book.lock) {
        buildList {
            add(UpdateAccountValueResponse(key = "AccountCode", value = book.account, currency = null, accountName = book.account))
            add(UpdateAccountValueResponse(key = "Currency", value = book.baseCurrency, currency = book.baseCurrency, accountName = book.account))
            book.accountValues().forEach { (key, value) ->
                add(UpdateAccountValueResponse(key = key, value = value.toString(), currency = book.baseCurrency, accountName = book.account))
            }
            currencyRows().forEach { (key, value, currency) ->
                add(UpdateAccountValueResponse(key = key, value = value, currency = currency, accountName = book.account))
            }
            if (includePortfolio) book.positions.values.forEach { add(StandInMessages.portfolio(book, it)) }
            add(UpdateAccountTimeResponse(1, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))))
        }
    }

    private fun accountMulti(requestId: Int, modelCode: String?): List<TwsResponse> = synchronized(book.lock) {
        book.accountValues().map { (key, value) ->
            AccountUpdateMultiMessageResponse(requestId, book.account, modelCode, key, value.toString(), book.baseCurrency)
        } + currencyRows().map { (key, value, currency) ->
            AccountUpdateMultiMessageResponse(requestId, book.account, modelCode, key, value, currency)
        }
    }

    /**
     * The rows TWS sends per currency and once more summed in the base currency (currency "BASE"): cash, net
     * liquidation and the currency itself. The stand-in's account holds one currency, so both are the same.
     */
    private fun currencyRows(): List<Triple<String, String, String>> {
        val net = book.accountValues().getValue("NetLiquidation").toString()
        return listOf(book.baseCurrency, "BASE").flatMap { currency ->
            listOf(
                Triple("CashBalance", book.cash.toString(), currency),
                Triple("NetLiquidationByCurrency", net, currency),
                Triple("RealCurrency", book.baseCurrency, currency),
            )
        }
    }

    /** The values of [tags] (comma-separated IB tags; "All" or empty: every tag the stand-in computes). */
    private fun accountSummary(requestId: Int, tags: String): List<TwsResponse> = synchronized(book.lock) {
        val wanted = tags.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val values = book.accountValues()
        buildList {
            if ("AccountType" in wanted) add(AccountSummaryResponse(requestId, book.account, "AccountType", "INDIVIDUAL", null))
            values.filterKeys { wanted.isEmpty() || "All" in wanted || it in wanted }.forEach { (tag, value) ->
                add(AccountSummaryResponse(requestId, book.account, tag, value.toString(), book.baseCurrency))
            }
        }
    }

    private fun pnl(requestId: Int): PnLResponse = synchronized(book.lock) {
        val positions = book.positions.values
        PnLResponse(
            requestId = requestId,
            dailyPnL = positions.fold(XBigNum.ZERO) { acc, p -> acc + book.daily(p) },
            unrealizedPnL = positions.fold(XBigNum.ZERO) { acc, p -> acc + book.unrealized(p) },
            realizedPnL = positions.fold(XBigNum.ZERO) { acc, p -> acc + p.realized },
        )
    }

    private fun pnlSingle(requestId: Int, conId: Int): PnLSingleResponse = synchronized(book.lock) {
        val position = book.positions[conId]
        PnLSingleResponse(
            requestId = requestId,
            pos = position?.quantity ?: XBigNum.ZERO,
            dailyPnL = position?.let { book.daily(it) } ?: XBigNum.ZERO,
            unrealizedPnL = position?.let { book.unrealized(it) } ?: XBigNum.ZERO,
            realizedPnL = position?.realized ?: XBigNum.ZERO,
            value = position?.let { book.marketValue(it) } ?: XBigNum.ZERO,
        )
    }

    /**
     * What changed for the subscriptions that [session] holds: the positions in [filled] moved, the value of
     * those in [valued] changed with the price.
     */
    fun updates(session: StandInSession, filled: Set<Int>, valued: Set<Int> = filled): List<TwsResponse> = synchronized(book.lock) {
        val changed = filled + valued
        buildList {
            if (session.positions) filled.mapNotNull { book.positions[it] }.forEach { add(StandInMessages.position(book, it)) }
            if (session.accountUpdates != null) {
                changed.mapNotNull { book.positions[it] }.forEach { add(StandInMessages.portfolio(book, it)) }
                addAll(accountUpdates(includePortfolio = false))
            }
            session.accountUpdatesMulti.keys.forEach { addAll(accountMulti(it, null)) }
            session.accountSummaries.forEach { (requestId, tags) ->
                addAll(accountSummary(requestId, tags))
                add(AccountSummaryEndResponse(requestId = requestId))
            }
            session.pnl.keys.forEach { add(pnl(it)) }
            session.pnlSingle.filterValues { it in changed }.forEach { (requestId, conId) -> add(pnlSingle(requestId, conId)) }
        }
    }
}
