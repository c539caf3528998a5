/*
 * Gives the program one global entry point for contract lookups, prices, option chains and candles
 * by forwarding calls to whatever implementation is stored in impl. Nothing is cached or
 * transformed here. Each call reads impl afresh, so impl must be assigned before use, and
 * replacing it redirects later calls while calls already running keep the instance they started
 * with.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate
import kotlin.time.Duration
import kotlin.time.Instant

object ContractManager: IContractManager {
    /**
     * Read on every call and never captured. While it is null, every member except capabilities
     * and close throws NullPointerException through the non-null assertion.
     */
    var impl: IContractManager? = null

    /**
     * This is the only member that tolerates a missing impl: it reports an empty set, so callers
     * can check support before any implementation is installed.
     */
    override val capabilities get() = impl?.capabilities ?: emptySet()
    /**
     * These are getters, so each read fetches the value from the current impl rather than holding
     * it here.
     */
    override val orders get() = impl!!.orders
    override val prices get() = impl!!.prices

    override suspend fun getFutureContracts(family: FutureFamily) =
        impl!!.getFutureContracts(family)

    override suspend fun getFutureLastTradingDate(future: Future) =
        impl!!.getFutureLastTradingDate(future)

    override suspend fun getTickSize(contract: Contract) =
        impl!!.getTickSize(contract)

    override suspend fun getOptionMultiplier(option: Option) =
        impl!!.getOptionMultiplier(option)

    override suspend fun getFutureFamilyMultiplier(family: FutureFamily) =
        impl!!.getFutureFamilyMultiplier(family)

    override suspend fun getContinuousFuture(family: FutureFamily) =
        impl!!.getContinuousFuture(family)

    override suspend fun getOptionStrikes(underlying: Underlying, tradingClass: String?) =
        impl!!.getOptionStrikes(underlying, tradingClass)

    override suspend fun getOptionTradingClasses(underlying: Underlying) =
        impl!!.getOptionTradingClasses(underlying)
    override suspend fun getOptionExpirations(tradingClass: OptionTradingClass) =
        impl!!.getOptionExpirations(tradingClass)

    /**
     * All filters pass through unchanged, including nulls; how a null strike, bound, right or
     * trading class is treated is left to impl.
     */
    override suspend fun getOptions(underlying: Underlying, expiration: LocalDate, strike: XBigNum?, minStrike: XBigNum?, maxStrike: XBigNum?, right: Right?, tradingClass: String?) =
        impl!!.getOptions(underlying, expiration, strike, minStrike, maxStrike, right, tradingClass)

    override suspend fun getLongName(underlying: Underlying) =
        impl!!.getLongName(underlying)

    override suspend fun searchUnderlyings(query: String, includeStocks: Boolean, includeIndexes: Boolean, includeFutures: Boolean) =
        impl!!.searchUnderlyings(query, includeStocks, includeIndexes, includeFutures)

    override suspend fun getPrice(contract: Contract, timestamp: Instant?, timeout: Duration) =
        impl!!.getPrice(contract, timestamp, timeout)

    override suspend fun getBidAskPrice(contract: Contract, timestamp: Instant?, timeout: Duration) =
        impl!!.getBidAskPrice(contract, timestamp, timeout)

    override suspend fun getPriceWithGreeks(option: Option, timestamp: Instant?, timeout: Duration) =
        impl!!.getPriceWithGreeks(option, timestamp, timeout)

    override suspend fun getPrices(contract: Contract, from: Instant?, to: Instant?) =
        impl!!.getPrices(contract, from, to)

    override suspend fun getPricesWithGreeks(contract: Contract, from: Instant?, to: Instant?) =
        impl!!.getPricesWithGreeks(contract, from, to)

    /**
     * This overload and the next differ only in how the window is given: explicit from and to
     * bounds here, a timePeriod with an end there. Both pass rthOnly straight through.
     */
    override suspend fun getOHLCCandles(contract: Contract, candleSize: Duration, from: Instant?, to: Instant?, rthOnly: Boolean): Flow<OHLCV> =
        impl!!.getOHLCCandles(contract, candleSize, from, to, rthOnly)

    override suspend fun getOHLCCandles(contract: Contract, candleSize: Duration, timePeriod: Duration, to: Instant?, rthOnly: Boolean): Flow<OHLCV> =
        impl!!.getOHLCCandles(contract, candleSize, timePeriod, to, rthOnly)

    /**
     * The single-timestamp and range chain variants both delegate directly; this object does not
     * combine per-option lookups itself.
     */
    override suspend fun getPriceOptionChain(
        chainDef: OptionChainDef,
        timestamp: Instant?
    ) = impl!!.getPriceOptionChain(chainDef, timestamp)

    override suspend fun getPriceOptionChains(
        chainDef: OptionChainDef,
        from: Instant?,
        to: Instant?
    ) = impl!!.getPriceOptionChains(chainDef, from, to)

    override suspend fun getOHLCCandleOptionChain(
        chainDef: OptionChainDef,
        timestamp: Instant?,
    ) = impl!!.getOHLCCandleOptionChain(chainDef, timestamp)

    override suspend fun getOHLCCandleOptionChains(
        chainDef: OptionChainDef,
        from: Instant?,
        to: Instant?
    ) = impl!!.getOHLCCandleOptionChains(chainDef, from, to)

    override suspend fun getEquityIsin(stock: Stock) =
        impl!!.getEquityIsin(stock)

    /**
     * Runs IContractManager's default close; impl is not called by this method.
     */
    override fun close() =
        super.close()
}
