/*
 * Declares the contract that a market data provider implements to answer questions about tradable
 * contracts and their prices. Callers can look up metadata such as ISINs, future families, option
 * strikes, expirations, tick sizes and multipliers, and search for underlyings. They can also
 * fetch single prices, bid/ask pairs and option chains at a timestamp, or stream them as flows
 * over a time range. Nearly every result is nullable. Market sessions, order management and price
 * management have default bodies that throw, so an implementation opts into each by overriding it;
 * close defaults to doing nothing.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.chain.OHLCOptionChain
import com.weldenor.trading.common.contract.chain.PriceXBigNumOptionChain
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

/**
 * Implementations must supply every member that lacks a body; the members that have a body are
 * optional capabilities.
 */
interface IContractManager {

    /**
     * The default never returns null. It always throws, and the message names the runtime class of
     * the implementation, for example "Market session not supported by SomeManager".
     */
    suspend fun getMarketSession(contract: Contract): MarketSession? = throw UnsupportedOperationException("Market session not supported by ${this::class.simpleName}")

    /**
     * This is a getter, not a stored value, so the default throws again on every access; an
     * override decides whether to return one shared manager.
     */
    val orders: IOrderManager
        get() = throw UnsupportedOperationException("Order management not supported by ${this::class.simpleName}")

    /**
     * This works like orders: a manager that does not override it cannot be used as an
     * IPriceManager through this property.
     */
    val prices: IPriceManager
        get() = throw UnsupportedOperationException("Price management not supported by ${this::class.simpleName}")

    /**
     * Each remaining member is abstract and returns null where the implementation has no answer.
     * Options that are left null or at their default widen the query, and single-price calls wait
     * up to one minute by default.
     */
    suspend fun getEquityIsin(stock: Stock): String?
    suspend fun getFutureContracts(family: FutureFamily): List<Future>?
    suspend fun getFutureLastTradingDate(future: Future): LocalDate?
    suspend fun getFutureFamilyMultiplier(family: FutureFamily): XBigNum?
    suspend fun getContinuousFuture(family: FutureFamily): Future?
    suspend fun getOptionStrikes(underlying: Underlying, tradingClass: String? = null): List<XBigNum>?
    suspend fun getOptionTradingClasses(underlying: Underlying): List<OptionTradingClass>?
    suspend fun getOptionExpirations(tradingClass: OptionTradingClass): List<OptionExpiration>?
    suspend fun getOptions(
        underlying: Underlying,
        expiration: LocalDate,
        strike: XBigNum? = null,
        minStrike: XBigNum? = null,
        maxStrike: XBigNum? = null,
        right: Right? = null,
        tradingClass: String? = null
    ): List<Option>?
    suspend fun getTickSize(contract: Contract): PriceIncrement?
    suspend fun getOptionMultiplier(option: Option): XBigNum?
    suspend fun getLongName(underlying: Underlying): String?
    suspend fun searchUnderlyings(
        searchKey: String,
        withOptions: OptionFilter = OptionFilter.WITH_AND_WITHOUT,
        includeIndexes: Boolean = true,
        includeStocks: Boolean = true,
        includeFutures: Boolean = true
    ): SearchResult<Underlying>?
    suspend fun getPrice(
        contract: Contract,
        timestamp: Instant? = null,
        timeout: Duration = 1.minutes,
    ): Price?
    suspend fun getBidAskPrice(
        contract: Contract,
        timestamp: Instant?,
        timeout: Duration = 1.minutes,
    ): Pair<Price, Price>?
    suspend fun getPriceWithGreeks(
        option: Option,
        timestamp: Instant? = null,
        timeout: Duration = 1.minutes,
    ): PriceWithGreeks?
    suspend fun getPrices(
        contract: Contract,
        from: Instant? = null,
        to: Instant? = null
    ): Flow<Price>?
    suspend fun getPricesWithGreeks(
        contract: Contract,
        from: Instant? = null,
        to: Instant? = null
    ): Flow<PriceWithGreeks>?
    suspend fun getOHLCCandles(contract: Contract, candleSize: Duration, from: Instant?, to: Instant?, rthOnly: Boolean=false): Flow<OHLCV>?
    suspend fun getOHLCCandles(contract: Contract, candleSize: Duration, timePeriod: Duration, to: Instant?, rthOnly: Boolean=false): Flow<OHLCV>?
    suspend fun getPriceOptionChain(chainDef: OptionChainDef, timestamp: Instant?): PriceXBigNumOptionChain?
    suspend fun getPriceOptionChains(chainDef: OptionChainDef, from: Instant?, to: Instant?): Flow<PriceXBigNumOptionChain>?
    suspend fun getOHLCCandleOptionChain(chainDef: OptionChainDef, timestamp: Instant?): OHLCOptionChain?
    suspend fun getOHLCCandleOptionChains(chainDef: OptionChainDef, from: Instant?, to: Instant?): Flow<OHLCOptionChain>?

    fun close() {}
}
