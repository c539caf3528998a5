package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.datetime.LocalDate

/**
 * Read-only queries about tradable instruments and their static properties.
 *
 * Everything here answers *questions* ("what CL futures contracts exist?",
 * "what are AAPL's option strikes?") rather than placing trades.
 *
 * Order placement and order tracking live in [IOrderManager]. [IContractManager]
 * is the composite that also exposes order management and price data.
 */
public interface IContractCatalog {
    /** The set of optional catalog queries this catalog supports. */
    public val capabilities: Set<CatalogCapability>

    /* Equity queries */

    /** ISIN of the given [stock]. */
    public suspend fun getEquityIsin(stock: Stock): String

    /* Future queries */

    /** Contract months for futures on [family]. */
    public suspend fun getFutureContracts(family: FutureFamily): List<Future>

    /** Last trading date (contract expiry) for the given [future]. */
    public suspend fun getFutureLastTradingDate(future: Future): LocalDate

    /**
     * Point-value multiplier for futures on [family].
     */
    public suspend fun getFutureFamilyMultiplier(family: FutureFamily): XBigNum

    /**
     * A continuous future representing the entire [family].
     */
    public suspend fun getContinuousFuture(family: FutureFamily): Future

    /* Option queries */

    /** All strikes available for an option chain on [underlying], optionally filtered by [tradingClass]. */
    public suspend fun getOptionStrikes(underlying: Underlying, tradingClass: String? = null): List<XBigNum>

    /**
     * All distinct option trading classes available for [underlying].
     *
     * @param underlying  Any instrument whose options should be queried.
     * @return            List of available trading classes (empty if none).
     */
    public suspend fun getOptionTradingClasses(underlying: Underlying): List<OptionTradingClass>

    /**
     * All distinct expirations for the [tradingClass].
     */
    public suspend fun getOptionExpirations(tradingClass: OptionTradingClass): List<OptionExpiration>

    /**
     * Look up specific option contracts on the given [underlying] and [expiration].
     *
     * @param underlying    The option underlying.
     * @param expiration    Contract month expiry date.
     * @param strike        Specific strike of the option. When null returns all strikes of the underlying.
     * @param minStrike     If strike is null this can limit the minimum strike (inclusive)
     * @param maxStrike     If strike is null this can limit the maximum strike (inclusive)
     * @param right         Right of the option. When null returns both calls and puts.
     * @param tradingClass  Option trading class to restrict the lookup to.
     * @return              Matching [Option] contracts.
     */
    public suspend fun getOptions(
        underlying: Underlying,
        expiration: LocalDate,
        strike: XBigNum? = null,
        minStrike: XBigNum? = null,
        maxStrike: XBigNum? = null,
        right: Right? = null,
        tradingClass: String? = null,
    ): List<Option>

    /** Minimum price increment (tick size) for [contract]. */
    public suspend fun getTickSize(contract: Contract): PriceIncrement

    /** Contract multiplier for [option]. */
    public suspend fun getOptionMultiplier(option: Option): XBigNum

    /**
     * Resolve the human-readable long name for [underlying].
     *
     * @return Long name, or null if none provided
     */
    public suspend fun getLongName(underlying: Underlying): String?

    /**
     * Search for underlying instruments by symbol, name, or other identifier.
     */
    public suspend fun searchUnderlyings(query: String, includeStocks: Boolean = true, includeIndexes: Boolean = true, includeFutures: Boolean = true): SearchResult<SearchHit>
}
