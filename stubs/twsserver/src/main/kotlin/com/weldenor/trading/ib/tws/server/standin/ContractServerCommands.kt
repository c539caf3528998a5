// Stands in for TWS's contract services: reqContractDetails (the stand-in's contracts that match the
// request, of the trading class asked for; options from the chains of their underlying, futures from the months
// listed for their index, a continuous future (CONTFUT) as the front month), reqSecDefOptParams (the expiries
// and strikes of each option class of the underlying), reqMatchingSymbols (the contracts whose symbol starts with the pattern), reqMarketRule (the one
// rule the stand-in's contracts name: a tick of 0.01 at every price) and reqExecutions (the stand-in's executions that match the filter, each with its commission
// report). An unknown contract is answered with TWS's error 200 for the request id.
package com.weldenor.trading.ib.tws.server.standin

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqMarketRuleRequest
import com.weldenor.trading.ib.tws.api.request.ReqMatchingSymbolsRequest
import com.weldenor.trading.ib.tws.api.request.ReqSecDefOptParamsRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.ContractDetailsEndResponse
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.ExecDetailsEndResponse
import com.weldenor.trading.ib.tws.api.response.MarketRuleResponse
import com.weldenor.trading.ib.tws.api.response.SymbolSamplesResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterEndResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.toTwsApi
import com.weldenor.trading.ib.tws.server.typedServerCommand
import com.weldenor.trading.ib.tws.test.server.command.TwsServerCommand
import java.time.LocalDateTime
import kotlinx.coroutines.flow.flow

class ContractServerCommands(private val book: StandInState) {

    fun commands(): List<TwsServerCommand<out TwsRequest>> = listOf(
        typedServerCommand<ReqSecDefOptParamsRequest> { request, _ -> flow { optionParameters(request).forEach { emit(it) } } },
        typedServerCommand<ReqMatchingSymbolsRequest> { request, _ -> flow { emit(matchingSymbols(request)) } },
        typedServerCommand<ReqMarketRuleRequest> { request, _ ->
            flow {
                if (request.marketRuleId == MARKET_RULE) {
                    emit(MarketRuleResponse(MARKET_RULE, listOf(MarketRuleResponse.PriceIncrement(XBigNum.ZERO, "0.01".toXBigNum()))))
                } else {
                    emit(StandInMessages.error(-1, 321, "Error validating request.-'ca' : cause - Invalid market rule id ${request.marketRuleId}"))
                }
            }
        },
    )

    private fun matchingSymbols(request: ReqMatchingSymbolsRequest): SymbolSamplesResponse = synchronized(book.lock) {
        val pattern = request.pattern.uppercase()
        book.instruments.values.filter { it.secType == "IND" }.toList().forEach { book.futures(it) }
        SymbolSamplesResponse(
            request.requestId,
            book.instruments.values.filter { it.secType in StandInState.UNDERLYING_TYPES && it.symbol.startsWith(pattern) }.map { c ->
                SymbolSamplesResponse.ContractDescription(
                    conId = c.conId, symbol = c.symbol, secType = c.secType, primaryExchange = c.primaryExchange ?: c.exchange,
                    currency = c.currency, derivativeSecTypes = listOf("OPT") + if (c.symbol in StandInState.FUTURE_ROOTS) listOf("FUT") else emptyList(),
                    description = c.symbol, issuerId = null,
                )
            },
        )
    }

    private fun optionParameters(request: ReqSecDefOptParamsRequest): List<TwsResponse> {
        val u = request.underlying
        val underlying = book.find(u.conId, u.symbol, u.secType).firstOrNull()
            ?: return listOf(StandInMessages.error(request.requestId, 200, "No security definition has been found for the request"))
        // one answer per option class, as TWS (SPX: SPX and SPXW)
        return book.optionClasses(underlying).map { (tradingClass, expiries) ->
            SecurityDefinitionOptionalParameterResponse(
                requestId = request.requestId,
                exchange = "SMART",
                underlyingConId = underlying.conId,
                tradingClass = tradingClass,
                multiplier = "100",
                lastTradingDates = expiries.map { kotlinx.datetime.LocalDate.parse(it, kotlinx.datetime.LocalDate.Formats.ISO_BASIC) },
                strikes = book.chainStrikes(underlying),
            )
        } + SecurityDefinitionOptionalParameterEndResponse(request.requestId)
    }

    /** reqContractDetails (message id 9). */
    fun contractDetails(f: RawFields, state: TwsCommunicationState): List<TwsResponse> {
        f.int() // version
        val requestId = f.int() ?: -1
        val contract = RawContract.read(f)
        val matches = contract.find(book)
        if (matches.isEmpty()) {
            return listOf(StandInMessages.error(requestId, 200, "No security definition has been found for the request"))
        }
        // a continuous future is answered as such, with the front month's contract
        return matches.map { details(requestId, it).let { d -> if (contract.secType == "CONTFUT") d.copy(secType = "CONTFUT") else d } } +
            ContractDetailsEndResponse(requestId = requestId)
    }

    private fun details(requestId: Int, c: Instrument): ContractDetailsResponse {
        return ContractDetailsResponse(
            requestId = requestId, symbol = c.symbol, secType = c.secType, lastTradeDateOrContractMonth = c.expiry,
            lastTradeDate = c.expiry, strike = c.strike, rightCode = c.right?.toTwsApi(), exchange = c.exchange,
            currency = c.currency, localSymbol = c.localSymbol, marketName = c.symbol, tradingClass = c.tradingClass,
            conId = c.conId, minTick = "0.01".toXBigNum(), multiplier = c.multiplier,
            orderTypes = "LMT,MKT,STP", validExchanges = c.exchange, priceMagnifier = 1,
            underConid = c.underlying?.conId ?: 0, longName = c.symbol, primaryExchange = c.primaryExchange,
            contractMonth = c.expiry?.substring(0, 6), timeZoneId = "US/Eastern",
            // futures trade nearly round the clock (from 18:00 the day before), their liquid hours are the session
            tradingHours = if (c.secType == "FUT") hours("1800", "1700", -1) else hours("0930", "1600"), liquidHours = hours("0930", "1600"),
            aggGroup = 1, underSymbol = c.underlying?.symbol, underSecType = c.underlying?.secType,
            marketRuleIds = "$MARKET_RULE", realExpirationDate = c.expiry, stockType = if (c.secType == "STK") "COMMON" else null,
            minSize = XBigNum.ONE, sizeIncrement = XBigNum.ONE, suggestedSizeIncrement = XBigNum.ONE,
        )
    }

    /**
     * The sessions of the next days in TWS's form "yyyyMMdd:HHmm-yyyyMMdd:HHmm;..." (opening [openDay] days
     * before the close), "yyyyMMdd:CLOSED" on days without trading.
     */
    private fun hours(open: String, close: String, openDay: Long = 0): String {
        val today = book.today()
        return (0L..6L).joinToString(";") {
            val date = today.plusDays(it)
            val day = date.format(StandInState.YMD)
            if (!StandInState.isTradingDay(date)) "$day:CLOSED" else "${date.plusDays(openDay).format(StandInState.YMD)}:$open-$day:$close"
        }
    }

    private companion object {
        const val MARKET_RULE = 26
    }

    /** reqExecutions (message id 7). */
    fun executions(f: RawFields, state: TwsCommunicationState): List<TwsResponse> {
        f.int() // version
        val requestId = f.int() ?: -1
        val clientId = f.int()
        val account = f.str()
        val time = f.str()?.let { runCatching { LocalDateTime.parse(it.replace(' ', '-'), StandInState.EXEC_TIME) }.getOrNull() }
        val symbol = f.str()
        val secType = f.str()
        val exchange = f.str()
        val side = f.str()
        val matching = synchronized(book.lock) {
            book.executions.filter { e ->
                (clientId == null || clientId == 0 || e.order.clientId == clientId) &&
                    (account == null || account == e.order.account) &&
                    (time == null || !e.time.isBefore(time)) &&
                    (symbol == null || symbol == e.instrument.symbol) &&
                    (secType == null || secType == e.instrument.secType) &&
                    (exchange == null || exchange == e.instrument.exchange) &&
                    (side == null || side == (if (e.order.action == "BUY") "BUY" else "SELL"))
            }
        }
        return matching.flatMap { listOf(StandInMessages.execDetails(requestId, it), StandInMessages.commission(book, it)) } +
            ExecDetailsEndResponse(requestId)
    }
}
