/*
 * Contract is the serializable sealed base for contract kinds; fromSymbol turns a symbol string
 * into one of them, and the suspend accessors hand this contract to ContractManager for tick size,
 * session, prices, candles and bid/ask quotes.
 */
package com.weldenor.trading.common.contract

import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.TimeZone
import kotlinx.serialization.Serializable

@Serializable
sealed class Contract {
    companion object {
        const val USD_CURRENCY = "USD"

        // Tries each contract kind's parser in turn; the first one that accepts the symbol wins.
        fun fromSymbol(symbol: String): Contract {
            // runCatching swallows any exception from a parser, and because it is inline, the
            // return inside leaves fromSymbol directly; a symbol that several parsers accept
            // therefore resolves to the earliest in this order.
            runCatching {
                return Option.fromSymbol(symbol)
            }
            runCatching {
                return Index.fromSymbol(symbol)
            }
            runCatching {
                return Future.fromSymbol(symbol)
            }
            runCatching {
                return Cfd.fromSymbol(symbol)
            }
            runCatching {
                return Stock.fromSymbol(symbol)
            }
            runCatching {
                return Combo.fromSymbol(symbol)
            }

            // Reached only after all six parsers have thrown; error raises IllegalStateException.
            error("invalid symbol: $symbol")
        }
    }

    abstract val symbol: String

    abstract fun <RESULT> visit(visitor: ContractVisitor<RESULT>): RESULT

    suspend fun getTickSize(): PriceIncrement? = ContractManager.getTickSize(this)

    suspend fun getMarketSession(): MarketSession? = ContractManager.prices.getMarketSession(this)

    /**
     * A null session also counts as open, since only MarketSession.CLOSED compares equal here.
     */
    suspend fun isMarketOpen(): Boolean = getMarketSession() != MarketSession.CLOSED

    /**
     * Subtypes that support a timezone override this; otherwise reading it throws
     * IllegalStateException.
     */
    open val timezone: TimeZone
        get() = error("not supported for $this")

    suspend fun getPrice(timestamp: Instant? = null): Price? = ContractManager.getPrice(this, timestamp)
    suspend fun getPrices(from: Instant? = null, to: Instant? = null): Flow<Price>? =
        ContractManager.getPrices(this, from, to)

    /**
     * This overload bounds candles by explicit from/to instants; the next one takes a timePeriod
     * ending at to.
     */
    suspend fun getOHLCCandles(contract: Contract, candleSize: Duration, from: Instant?, to: Instant?, rthOnly: Boolean = false) = ContractManager.getOHLCCandles(this, candleSize, from, to, rthOnly)
    suspend fun getOHLCCandles(contract: Contract, candleSize: Duration, timePeriod: Duration, to: Instant?, rthOnly: Boolean = false) = ContractManager.getOHLCCandles(this, candleSize, timePeriod, to, rthOnly)

    suspend fun getBidAskPrice(timestamp: Instant? = null): Pair<Price, Price>? =
        ContractManager.getBidAskPrice(this, timestamp)
}
