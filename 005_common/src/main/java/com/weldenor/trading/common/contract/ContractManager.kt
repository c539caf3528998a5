/*
 * Gives the program one global access point for contract data, order and price managers, market
 * sessions, option chains and historical prices by forwarding every call, unchanged, to whatever
 * IContractManager is stored in impl. Each member reads impl afresh at call time and applies !!.
 * So impl must be assigned before the first call, a null impl makes any call throw
 * NullPointerException, and replacing impl redirects every later call at once. Return values,
 * including nulls and flows, come straight from the delegate with no caching or conversion.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.chain.OHLCOptionChain
import com.weldenor.trading.common.contract.chain.PriceXBigNumOptionChain
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

/**
 * Being an object, it holds a single impl shared by every caller in the process.
 */
object ContractManager : IContractManager {

    /**
     * Concrete implementation that all calls are delegated to.
     */
    var impl: IContractManager? = null

    /**
     * This is a getter, not a stored value: each access returns the current delegate's order
     * manager. A reference the caller keeps stays on the delegate it came from, even after impl is
     * replaced.
     */
    override val orders: IOrderManager get() = impl!!.orders

    /**
     * This works like orders: it is resolved through impl on every access.
     */
    override val prices: IPriceManager get() = impl!!.prices

    override suspend fun getMarketSession(contract: Contract): MarketSession? {
        return impl!!.getMarketSession(contract)
    }

    override suspend fun getFutureContracts(family: FutureFamily): List<Future> {
        return impl!!.getFutureContracts(family)
    }

    override suspend fun getFutureLastTradingDate(future: Future): LocalDate? {
        return impl!!.getFutureLastTradingDate(future)
    }

    override suspend fun getTickSize(contract: Contract): PriceIncrement? {
        return impl!!.getTickSize(contract)
    }

    override suspend fun getOptionMultiplier(option: Option): XBigNum? {
        return impl!!.getOptionMultiplier(option)
    }

    override suspend fun getFutureFamilyMultiplier(family: FutureFamily): XBigNum? {
        return impl!!.getFutureFamilyMultiplier(family)
    }

    override suspend fun getContinuousFuture(family: FutureFamily): Future? {
        return impl!!.getContinuousFuture(family)
    }

    override suspend fun getOptionStrikes(underlying: Underlying, tradingClass: String?): List<XBigNum> {
        return impl!!.getOptionStrikes(underlying, tradingClass)
    }

    override suspend fun getOptionTradingClasses(underlying: Underlying): List<OptionTradingClass> {
        return impl!!.getOptionTradingClasses(underlying)
    }

    override suspend fun getOptionExpirations(tradingClass: OptionTradingClass): List<OptionExpiration> {
        return impl!!.getOptionExpirations(tradingClass)
    }

    override suspend fun getOptions(
        underlying: Underlying,
        expiration: LocalDate,
        strike: XBigNum?,
        minStrike: XBigNum?,
        maxStrike: XBigNum?,
        right: Right?,
        tradingClass: String?
    ): List<Option> {
        // Every filter after expiration is nullable and is passed on exactly as given, so what a
        // null strike, bound, right or trading class means is decided by the delegate.
        return impl!!.getOptions(underlying, expiration, strike, minStrike, maxStrike, right, tradingClass)
    }

    override suspend fun getLongName(underlying: Underlying): String? {
        return impl!!.getLongName(underlying)
    }

    override suspend fun searchUnderlyings(searchKey: String, withOptions: OptionFilter, includeIndexes: Boolean, includeStocks: Boolean, includeFutures: Boolean): SearchResult<out Underlying> {
        return impl!!.searchUnderlyings(searchKey, withOptions, includeIndexes, includeStocks, includeFutures)
    }

    override suspend fun getPrice(
        contract: Contract,
        timestamp: Instant?,
        timeout: Duration
    ): Price? {
        // The timeout goes to the delegate; this wrapper adds no timing or retry of its own.
        return impl!!.getPrice(contract, timestamp, timeout)
    }

    override suspend fun getBidAskPrice(
        contract: Contract,
        timestamp: Instant?,
        timeout: Duration
    ): Pair<Price?, Price?>? {
        return impl!!.getBidAskPrice(contract, timestamp, timeout)
    }

    override suspend fun getPriceWithGreeks(
        option: Option,
        timestamp: Instant?,
        timeout: Duration
    ): PriceWithGreeks? {
        return impl!!.getPriceWithGreeks(option, timestamp, timeout)
    }

    override suspend fun getPrices(
        contract: Contract,
        from: Instant?,
        to: Instant?
    ): Flow<Price>? {
        // The Flow is returned as the delegate built it, or null if the delegate returns null;
        // nothing is collected here.
        return impl!!.getPrices(contract, from, to)
    }

    override suspend fun getPricesWithGreeks(
        contract: Contract,
        from: Instant?,
        to: Instant?
    ): Flow<PriceWithGreeks>? {
        return impl!!.getPricesWithGreeks(contract, from, to)
    }

    /**
     * This is the range form: from and to bound the candles, and rthOnly is forwarded as is.
     */
    override suspend fun getOHLCCandles(
        contract: Contract,
        candleSize: Duration,
        from: Instant?,
        to: Instant?,
        rthOnly: Boolean
    ): Flow<OHLCV>? {
        return impl!!.getOHLCCandles(contract, candleSize, from, to, rthOnly)
    }

    /**
     * This overload has the same name but takes a timePeriod Duration where the other takes from.
     * Kotlin chooses between them by the type of the third argument, Duration rather than
     * Instant?.
     */
    override suspend fun getOHLCCandles(
        contract: Contract,
        candleSize: Duration,
        timePeriod: Duration,
        to: Instant?,
        rthOnly: Boolean
    ): Flow<OHLCV>? {
        return impl!!.getOHLCCandles(contract, candleSize, timePeriod, to, rthOnly)
    }

    override suspend fun getPriceOptionChain(chainDef: OptionChainDef, timestamp: Instant?): PriceXBigNumOptionChain? {
        return impl!!.getPriceOptionChain(chainDef, timestamp)
    }

    override suspend fun getPriceOptionChains(
        chainDef: OptionChainDef,
        from: Instant?,
        to: Instant?
    ): Flow<PriceXBigNumOptionChain>? {
        return impl!!.getPriceOptionChains(chainDef, from, to)
    }

    override suspend fun getOHLCCandleOptionChain(chainDef: OptionChainDef, timestamp: Instant?): OHLCOptionChain? {
        return impl!!.getOHLCCandleOptionChain(chainDef, timestamp)
    }

    override suspend fun getOHLCCandleOptionChains(
        chainDef: OptionChainDef,
        from: Instant?,
        to: Instant?
    ): Flow<OHLCOptionChain>? {
        return impl!!.getOHLCCandleOptionChains(chainDef, from, to)
    }

    override suspend fun getEquityIsin(stock: Stock): String? {
        return impl!!.getEquityIsin(stock)
    }

    /**
     * This runs IContractManager's default close; the override does not call close on impl itself.
     */
    override fun close() {
        super.close()
    }
}
