/*
 * Exposes an IContractManager to remote callers by mounting GET routes and one WebSocket route on
 * the given Route. Each handler reads the {symbol} path segment, turns it into the contract type
 * the call needs (Contract, Underlying, Future or FutureFamily) with fromSymbol, passes optional
 * query parameters through, and responds with the result. Price history is the exception: it is
 * streamed as serialized Price text frames instead of one response.
 */
package com.weldenor.trading.common.contract.remote

import com.weldenor.trading.common.toInstant
import com.weldenor.trading.common.toLocalDate
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.weldenorSerializer
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.FutureFamily
import com.weldenor.trading.common.contract.IContractManager
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Underlying

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.response.respond
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.send

fun Route.addRemoteContractManager(contractManager: IContractManager) {
    get("/{symbol}/tickSize") {
        // If the symbol segment is absent, the handler returns without calling respond; every
        // route below uses the same guard.
        val symbol = call.parameters["symbol"] ?: return@get
        call.respond(contractManager.getTickSize(Contract.fromSymbol(symbol)))
    }
    get("/{symbol}/tradingClasses") {
        val symbol = call.parameters["symbol"] ?: return@get
        call.respond(contractManager.getOptionTradingClasses(Underlying.fromSymbol(symbol)))
    }
    get("/{symbol}/strikes") {
        val symbol = call.parameters["symbol"] ?: return@get
        // An absent tradingClass query parameter is passed on as null.
        val tradingClass = call.queryParameters["tradingClass"]
        call.respond(contractManager.getOptionStrikes(Underlying.fromSymbol(symbol), tradingClass))
    }
    get("/{symbol}/expirations") {
        val symbol = call.parameters["symbol"] ?: return@get
        val tradingClass = call.queryParameters["tradingClass"]
        // Unlike the other routes, expirations come from the Underlying object itself rather than
        // from contractManager.
        call.respond(Underlying.fromSymbol(symbol).getOptionExpirations(tradingClass))
    }
    get("/{symbol}/{expiration}/options") {
        val symbol = call.parameters["symbol"] ?: return@get
        // The expiration segment is parsed with the pattern yyyy-MM-dd; a null result ends the
        // handler without responding.
        val expiration = call.parameters["expiration"]?.toLocalDate("yyyy-MM-dd") ?: return@get
        // strike, minStrike and maxStrike are each optional and forwarded unchanged; nothing here
        // checks that minStrike is at most maxStrike.
        val strike = call.queryParameters["strike"]?.toXBigNum()
        val minStrike = call.queryParameters["minStrike"]?.toXBigNum()
        val maxStrike = call.queryParameters["maxStrike"]?.toXBigNum()
        // Enum valueOf needs the exact constant name and throws IllegalArgumentException for any
        // other text.
        val right = call.queryParameters["right"]?.let { Right.valueOf(it) }
        val tradingClass = call.queryParameters["tradingClass"]
        call.respond(contractManager.getOptions(Underlying.fromSymbol(symbol), expiration, strike, minStrike, maxStrike, right, tradingClass))
    }
    get("/{symbol}/lastTradeDate") {
        val symbol = call.parameters["symbol"] ?: return@get
        call.respond(contractManager.getFutureLastTradingDate(Future.fromSymbol(symbol)))
    }
    get("/{symbol}/multiplier") {
        val symbol = call.parameters["symbol"] ?: return@get
        call.respond(contractManager.getFutureFamilyMultiplier(FutureFamily.fromSymbol(symbol)))
    }
    get("/{symbol}/futures") {
        val symbol = call.parameters["symbol"] ?: return@get
        call.respond(contractManager.getFutureContracts(FutureFamily.fromSymbol(symbol)))
    }
    get("/{symbol}/price") {
        val symbol = call.parameters["symbol"] ?: return@get
        // When getPrice returns null, also is skipped and no response is sent.
        contractManager.getPrice(
            contract = Contract.fromSymbol(symbol),
            timestamp = call.queryParameters["timestamp"]?.toInstant()
        )?.also { call.respond(it) }
    }
    webSocket("/{symbol}/prices") {
        val symbol = call.parameters["symbol"] ?: return@webSocket
        contractManager.getPrices(
            contract = Contract.fromSymbol(symbol),
            from = call.request.queryParameters["from"]?.toInstant(),
            to = call.request.queryParameters["to"]?.toInstant(),
        ).collect {
            // Each emitted Price becomes one text frame in emission order, and the handler stays
            // in collect until the flow completes.
            send(weldenorSerializer.encodeToString(Price.serializer(), it))
        }
    }
}
